/*
 * Shows a details screen for one photo, built from values passed in the launching intent: an EXIF
 * record, an image record, an optional local file path, an account and an album. onCreate fills
 * each row from these values and hides the row with View.GONE when its value is null, so the
 * layout only shows fields that exist. Two buttons open other screens: one passes the image, album
 * and account to GoogleMapActivity, the other builds a contact album from the image's User string
 * and opens SelectAlbumActivity. getExposureTime turns a shutter time in seconds into whole
 * seconds plus a fraction picked from a fixed threshold table, and the home button closes the
 * screen.
 */
package com.bravazo.photos2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugEXIF;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InfoActivity extends AppCompatActivity {
    /**
     * Medium date with short time; it is set to GMT just before each taken-date is formatted.
     */
    private DateFormat m_formatter = null;
    private SmugImage  m_image     = null;

    /**
     * 1024 * 1024 bytes, used to show the file size in megabytes.
     */
    private static final long   MB              = 1048576L;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        SDKHelper.homeUp(this);

        Intent intent = getIntent();
        // info and m_image are dereferenced below without null checks, so the caller must supply
        // the "info" and "image" extras; "filename" may be absent.
        final SmugEXIF info = (SmugEXIF) intent.getSerializableExtra("info");
        String filename = intent.getStringExtra("filename");
        m_image = (SmugImage) intent.getSerializableExtra("image");
        final Account account = (Account) intent.getSerializableExtra("account");
        final SmugAlbum imageAlbum = (SmugAlbum) intent.getSerializableExtra("album");
        m_formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        ImageView iv = (ImageView) findViewById(R.id.image);
        if (filename != null) {
            // Decoding a full-size file can run out of memory; the error is caught so the screen
            // still opens, just without the picture. A null bitmap likewise leaves the ImageView
            // unchanged.
            try {
                Bitmap bm = BitmapFactory.decodeFile(filename);
                if (bm != null) {
                    Bitmap toRound = SmugMug.getRoundedCornerBitmap(this, bm);
                    iv.setImageBitmap(toRound);
                }
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        Button viewmap = (Button) findViewById(R.id.viewmap);

        // The map row is shown only when the maps library is available and the image has a "gps"
        // value; any exception from that lookup leaves hasgps false.
        boolean hasgps = false;
        if (SDKHelper.isMapsAvailable()) {
            try {
                if (m_image.get("gps") != null)
                    hasgps = true;
            } catch (Throwable e) {
                SmugMug.log("", e);
            }
        }
        else
            SmugMug.log("Google map library is not available");

        if (hasgps) {
            findViewById(R.id.mapRow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mapRow).setVisibility(View.GONE);
        }

        viewmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image goes to the map screen as a one-element array under the "image" key.
                SmugImage[] images = new SmugImage[1];
                images[0] = m_image;

                Intent intent = new Intent(InfoActivity.this, GoogleMapActivity.class);
                intent.putExtra("image", images);
                intent.putExtra("album", imageAlbum);
                intent.putExtra("account", account);

                startActivity(intent);
            }
        });

        String title = (String) m_image.get("Caption");
        if (title != null) {
            TextView t = (TextView) findViewById(R.id.title);
            t.setText(title);

            // getTextSize is in pixels and dividing by density converts it back to the unit
            // setTextSize(float) takes (exact at a font scale of 1), e.g. 48px at density 3 gives
            // 16, set to 15 for captions over 300 characters or 17 for captions under 30.
            if (title.length() > 300) {
                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                float textsize = t.getTextSize() / metrics.density;
                t.setTextSize(textsize - 1);
            }
            else if (title.length() < 30) {
                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                float textsize = t.getTextSize() / metrics.density;
                t.setTextSize(textsize + 1);
            }
        }
        else {
            findViewById(R.id.titleRow).setVisibility(View.GONE);
        }

        String owner = (String) m_image.get("username");
        if (owner != null) {
            TextView o = (TextView) findViewById(R.id.owner);
            o.setText("by " + owner);
        }
        else {
            findViewById(R.id.ownerRow).setVisibility(View.GONE);
        }

        Button viewstream = (Button) findViewById(R.id.viewstream);
        viewstream.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(InfoActivity.this, SelectAlbumActivity.class);
                SmugAlbum album = new SmugAlbum();
                album.put("contact", true);
                album.put("name", m_image.get("username"));
                // The id is the text between "/user/" and the next "/albumid/", e.g.
                // "x/user/abc/albumid/7" gives "abc"; userstart + 6 skips the six characters of
                // "/user/". If either marker is missing the click does nothing.
                String User = (String) m_image.get("User");
                if (User != null) {
                    int userstart = User.indexOf("/user/");
                    int userend = User.indexOf("/albumid/", userstart);
                    if (userstart != -1 && userend != -1) {
                        album.put("id", User.substring(userstart + 6, userend));

                        intent.putExtra("contactAlbum", album);

                        startActivity(intent);
                    }
                }
            }
        });
        // Without a User value the stream button could never build an id, so it is hidden.
        String user = (String) m_image.get("User");
        if (user == null)
            viewstream.setVisibility(View.GONE);

        // Locale-aware number format; with two fraction digits, 2621440 bytes / 1048576 shows as
        // "2.5 MB".
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMaximumFractionDigits(2);

        // Errors while filling the dimension and size rows are caught and printed so the remaining
        // rows still get filled.
        try {
            TextView dimensions = (TextView) findViewById(R.id.dimensions);
            if (info.m_width != null)
                dimensions.setText(info.m_width + " x " + info.m_height);
            else {
                findViewById(R.id.dimensionsLabel).setVisibility(View.GONE);
                dimensions.setVisibility(View.GONE);
            }

            TextView size = (TextView) findViewById(R.id.size);
            if (info.m_size != null) {
                size.setText(formatter.format(new Long(info.m_size).longValue() / (float) MB) + " MB");
            }
            else {
                findViewById(R.id.sizeLabel).setVisibility(View.GONE);
                size.setVisibility(View.GONE);
            }
        }
        catch (Throwable x) {
            x.printStackTrace();
        }

        TextView camera = (TextView) findViewById(R.id.camera);
        String infoString = null;
        // When the model already begins with the make it is shown alone, e.g. make "X" with model
        // "X 100" gives "X 100"; otherwise the two are joined with a space.
        if (info.m_make != null) {
            infoString = info.m_make;
            if (info.m_model != null) {
                if (info.m_model.startsWith(infoString))
                    infoString = info.m_model;
                else
                    infoString += " " + info.m_model;
            }
        }

        if (infoString != null)
            camera.setText(infoString);
        else {
            findViewById(R.id.cameraRow).setVisibility(View.GONE);
        }

        TextView titlename = (TextView) findViewById(R.id.titleName);
        if (info.m_title != null)
            titlename.setText(info.m_title);
        else {
            findViewById(R.id.titleNameRow).setVisibility(View.GONE);
        }

        TextView exposureTime = (TextView) findViewById(R.id.exposureTime);
        // The exposure in seconds becomes a shutter string, e.g. 0.004 gives "1/250 sec".
        if (info.m_exposure != null)
            exposureTime.setText(getExposureTime(Double.valueOf(info.m_exposure)) + " sec");
        else {
            findViewById(R.id.exposureTimeRow).setVisibility(View.GONE);
        }

        TextView iso = (TextView) findViewById(R.id.iso);
        if (info.m_ISO != null)
            iso.setText(info.m_ISO);
        else {
            findViewById(R.id.isoRow).setVisibility(View.GONE);
        }

        formatter.setMaximumFractionDigits(1);
        TextView aperture = (TextView) findViewById(R.id.aperture);
        if (info.m_aperture != null) {
            try {
                // Values already starting with "f" in either case are shown as they are; others
                // get an "f/" prefix, so 2.8 becomes "f/2.8".
                if (info.m_aperture.toLowerCase().startsWith("f"))
                    aperture.setText(info.m_aperture);
                else
                    aperture.setText("f/" + info.m_aperture);
            } catch (Throwable t) {
                findViewById(R.id.apertureRow).setVisibility(View.GONE);
            }
        }
        else {
            findViewById(R.id.apertureRow).setVisibility(View.GONE);
        }

        TextView focalLength = (TextView) findViewById(R.id.focalLength);
        if (info.m_focalLength != null) {
            try {
                focalLength.setText(info.m_focalLength + "mm");
            } catch (Throwable t) {
                findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
            }
        }
        else {
            findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
        }

        TextView dateTaken = (TextView) findViewById(R.id.dateTaken);
        // m_time is preferred over m_timestamp; both are read as milliseconds since the epoch and
        // shown in GMT rather than the device time zone. If conversion throws, the row stays
        // visible with its layout text.
        if (info.m_time != null) {
            try {
                Date date = new Date(new Long(info.m_time).longValue());
                m_formatter.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
                dateTaken.setText(m_formatter.format(date));
            }
            catch (Throwable x) {
                x.printStackTrace();
            }
        }
        else if (info.m_timestamp != null) {
            try {
                Date date = new Date(new Long(info.m_timestamp).longValue());
                m_formatter.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
                dateTaken.setText(m_formatter.format(date));
            }
            catch (Throwable x) {
                x.printStackTrace();
            }
        }
        else {
            findViewById(R.id.dateTakenRow).setVisibility(View.GONE);
        }

        TextView flash = (TextView) findViewById(R.id.flash);
        if (info.m_flash != null) {
            // Compared case-insensitively with "true"; any other non-null value shows the "no"
            // string.
            if (info.m_flash.toLowerCase().equals("true"))
                flash.setText(R.string.dialog_yes);
            else
                flash.setText(R.string.dialog_no);
        }
        else {
            findViewById(R.id.flashRow).setVisibility(View.GONE);
        }
    }

    /**
     * Takes the whole seconds by floor and appends the remainder as a standard fraction, e.g. 1.5
     * gives whole 1 and fraction 0.5, so "1 1/2"; whole 0 adds no leading number.
     */
    public static String getExposureTime(Double time) {
        StringBuffer result = new StringBuffer();
        int whole = (int) Math.floor(time);
        if (whole > 0)
            result.append(whole).append(" ");

        Double fraction = time - whole;

        // Thresholds rise in order and the first one the fraction does not exceed wins, e.g. 0.01
        // passes 0.00810 and stops at 0.01100, giving "1/100".
        if (fraction <= 0.0002)
            result.append("1/5000");
        else if (fraction <= 0.00026)
            result.append("1/4000");
        else if (fraction <= 0.00034)
            result.append("1/3000");
        else if (fraction <= 0.00050)
            result.append("1/2500");
        else if (fraction <= 0.00090)
            result.append("1/1250");
        else if (fraction <= 0.00110)
            result.append("1/1000");
        else if (fraction <= 0.00126)
            result.append("1/800");
        else if (fraction <= 0.00167)
            result.append("1/600");
        else if (fraction <= 0.00210)
            result.append("1/500");
        else if (fraction <= 0.00260)
            result.append("1/400");
        else if (fraction <= 0.00340)
            result.append("1/300");
        else if (fraction <= 0.00410)
            result.append("1/250");
        else if (fraction <= 0.00810)
            result.append("1/125");
        else if (fraction <= 0.01100)
            result.append("1/100");
        else if (fraction <= 0.01260)
            result.append("1/80");
        else if (fraction <= 0.01670)
            result.append("1/60");
        else if (fraction <= 0.02100)
            result.append("1/50");
        else if (fraction <= 0.02600)
            result.append("1/40");
        else if (fraction <= 0.03400)
            result.append("1/30");
        else if (fraction <= 0.04100)
            result.append("1/25");
        else if (fraction <= 0.08100)
            result.append("1/12");
        else if (fraction <= 0.11000)
            result.append("1/10");
        else if (fraction <= 0.12600)
            result.append("1/8");
        else if (fraction <= 0.16700)
            result.append("1/6");
        else if (fraction <= 0.21000)
            result.append("1/5");
        else if (fraction <= 0.26000)
            result.append("1/4");
        else if (fraction <= 0.34000)
            result.append("1/3");
        else if (fraction <= 0.51000)
            result.append("1/2");

        return result.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
        // The action bar home button just finishes this activity, returning to the one that
        // launched it; other items go to the default handling.
        case android.R.id.home:
            finish();
            res = true;
            break;

        default:
            res = super.onOptionsItemSelected(item);
            break;
        }

        return res;
    }
}
