/*
 * Shows a details screen for one image passed in the intent. A local image gets its own layout,
 * filled by PhotoUtils.showInfo, and onCreate returns early. Otherwise rows are filled from the
 * image's string entries: description, file name, dimensions, camera, ISO, aperture, focal length
 * and date taken. A row whose value is missing is hidden, and rows the code never fills are hidden
 * outright. When a "filename" extra is given, a blurred copy of that file goes into the image
 * view.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.blurry.Blurry;

import java.util.TimeZone;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoActivity extends SnapCompatLockActivity {
	/**
	 * Bytes in one mebibyte: 1024 × 1024 = 1,048,576.
	 */
	private static final long MB = (1024 * 1024);
	/**
	 * Created only on the remote path, where it formats the date taken.
	 */
	private DateFormat 					m_formatter = null;
	private SnapImage 			        m_image = null;

	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SDKHelper.setPrivateWindow(this);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String fileName = intent.getStringExtra("filename");
		m_image = (SnapImage) intent.getSerializableExtra("image");
		
		// The "image" extra is required, because reading m_data throws NullPointerException if it
		// is absent.
		if (PhotoUtils.isLocal(m_image.m_data))
			setContentView(com.bravazo.photos2.R.layout.local_info);
		else
			setContentView(R.layout.info);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View mainLayout = findViewById(R.id.mainLayout);
		int current = prefs.getInt("calibrate", 0);
		// Unlike a null-checked lookup, mainLayout is used directly here, so both layouts must
		// contain it.
		mainLayout.setPadding(current,  current + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), current, current);
		
		SDKHelper.homeUp(this);

		ImageView imageView = (ImageView) findViewById(R.id.image);
		if (fileName != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(fileName);
				if (bitmap != null) {
					// A decoded bitmap is blurred with radius 4 and sampling 8. A file that cannot
					// be decoded leaves a null bitmap in the view, and an OutOfMemoryError on a
					// large file is caught and leaves the view untouched.
					Blurry.with(this).radius(4).sampling(8).from(bitmap).into(SDKHelper.getRenderscript(this), imageView);
				} else
					imageView.setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		// Returning here means local images never need the account and album extras.
		if (PhotoUtils.isLocal(m_image.m_data)) {
			PhotoUtils.showInfo(this, m_image.m_data);
			return;
		}
		
		Account account = (Account) intent.getSerializableExtra("account");
		SnapAlbum album = (SnapAlbum) intent.getSerializableExtra("album");
		
		m_formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		
		Button button = (Button) findViewById(R.id.viewmap);
		// The map row is hidden, so its button cannot be reached even though it gets a listener.
		findViewById(R.id.mapRow).setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map screen receives the image wrapped in a one-element array, along with the
				// album and account from this intent.
				SnapImage images[] = new SnapImage[] {m_image};
				Intent intent = new Intent(InfoActivity.this, GoogleMapActivity.class);
				intent.putExtra("image", images);
				intent.putExtra("album",  album);
				intent.putExtra("account",  account);
				startActivity(intent);
			}
	    });
	
		String val = (String) m_image.get("description");
		if (val != null) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(val);

			// long descriptions get a smaller font, short ones a bigger one
			if (val.length() > 300) {
				DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		        // getTextSize returns pixels. Dividing by density and passing the result to
		        // setTextSize, which takes scaled units, shifts the size by one. At density 2, a
		        // 32 px title becomes 15 for a long description or 17 for a short one.
		        float px = title.getTextSize() / metrics.density;
		        title.setTextSize(px - 1);
		    } else if (val.length() < 30) {
		    	DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		        float px = title.getTextSize() / metrics.density;
		        title.setTextSize(px + 1);
		    }
		} else
			findViewById(R.id.titleRow).setVisibility(View.GONE);

		findViewById(R.id.ownerRow).setVisibility(View.GONE);

		Button button2 = (Button) findViewById(R.id.viewstream);
			button2.setVisibility(View.GONE);

		DecimalFormat.getInstance().setMaximumFractionDigits(2);
 
		
		// Catching Throwable means a bad entry, such as a non-string file name, skips the rest of
		// this block while the other rows are still filled.
		try {
			((TextView) findViewById(R.id.fileName)).setText((String) m_image.get("filename"));
			
			TextView dimensionsV = (TextView) findViewById(R.id.dimensions);
			String width = (String) m_image.get("width");
			// Only width is checked, so "4000" and "3000" show as "4000 x 3000", and a missing
			// height shows as null.
			if (width != null)
				dimensionsV.setText(width + " x " + m_image.get("height"));
			else {
				findViewById(R.id.dimensionsLabel).setVisibility(View.GONE);
				dimensionsV.setVisibility(View.GONE);
			}

			TextView sizeV = (TextView) findViewById(R.id.size);
			findViewById(R.id.sizeLabel).setVisibility(View.GONE);
			sizeV.setVisibility(View.GONE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		TextView cameraV = (TextView) findViewById(R.id.camera);
		String cameraMake = (String) m_image.get("cameraMake");
		String cameraModel = (String) m_image.get("cameraModel");
		// The make must be longer than one character, or the camera row is hidden even when a
		// model exists. For make "canon" and model "EOS 80D", the text is "Canon EOS 80D". A model
		// already starting with "Canon" is kept as is, and this check is case-sensitive.
		if (cameraMake != null && cameraMake.length() > 1) {
			cameraMake = cameraMake.substring(0, 1).toUpperCase() + cameraMake.substring(1);
			if (cameraModel != null) {
				if (!cameraModel.startsWith(cameraMake))	
					cameraModel = cameraMake + " " + cameraModel;
			} else
				cameraModel = cameraMake;
		} else
			cameraModel = null;
		if (cameraModel != null)
			cameraV.setText(cameraModel);
		else
			findViewById(R.id.cameraRow).setVisibility(View.GONE);

		TextView titleNameV = (TextView) findViewById(R.id.titleName);
		findViewById(R.id.titleNameRow).setVisibility(View.GONE);
		
		TextView exposureV = (TextView) findViewById(R.id.exposureTime);
		findViewById(R.id.exposureTimeRow).setVisibility(View.GONE);
		
		TextView isoV = (TextView) findViewById(R.id.iso);
			String isoEquivalent = (String) m_image.get("isoEquivalent");
		if (isoEquivalent != null && !isoEquivalent.equals(""))
			isoV.setText(isoEquivalent);
		else
			findViewById(R.id.isoRow).setVisibility(View.GONE);
		
		String apertureFNumber = (String) m_image.get("apertureFNumber");
		TextView apertureV = (TextView) findViewById(R.id.aperture);
		if (apertureFNumber != null && !apertureFNumber.equals("")) {
			try {
				// The check ignores case, so "F2.8" and "f/2.8" are kept, while "2.8" becomes
				// "f/2.8".
				if (apertureFNumber.toLowerCase().startsWith("f")) 
						apertureV.setText(apertureFNumber);
				else
						apertureV.setText("f/" + apertureFNumber);
					} catch (Throwable e) {
						findViewById(R.id.apertureRow).setVisibility(View.GONE);
					}
		} else
			findViewById(R.id.apertureRow).setVisibility(View.GONE);
		
		TextView focalLengthV = (TextView) findViewById(R.id.focalLength);
		String focalLength = (String) m_image.get("focalLength");
		if (focalLength != null && !focalLength.equals("")) {
			try {
				// A value of "50" is shown as "50mm".
				focalLengthV.setText(focalLength + "mm");
			} catch (Throwable e) {
				findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
			}
		} else
			findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
		
		TextView dateTaken = (TextView) findViewById(R.id.dateTaken);
		String dateTakenStr = (String) m_image.get("date_taken");
		if (dateTakenStr != null) {
			try {
				// Expects a timestamp such as yyyy-MM-ddTHH:mm:ss with a literal Z, read in GMT
				// and shown in the local medium date and short time format. If parsing fails, the
				// row stays visible with its layout text.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
				Date date = sdf.parse(dateTakenStr);
				dateTaken.setText(m_formatter.format(date));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else
			findViewById(R.id.dateTakenRow).setVisibility(View.GONE);
		
		TextView flashV = (TextView) findViewById(R.id.flash);
		findViewById(R.id.flashRow).setVisibility(View.GONE);

		ReviewUtils.showInfo(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
    	if (itemId == android.R.id.home) { 
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
