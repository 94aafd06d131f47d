package com.bravazo.picfolio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private ProgressSlideShow m_slideshow = null;
    /**
     * Holds the dialog returned by the last image action.
     */
    private MaterialDialog m_progressDialog = null;
    /**
     * Set when the user pauses a slideshow, so the next play or center key resumes it instead of
     * starting a new one.
     */
    private boolean m_pausedSlideshow = false;



    ///////////////////////////////////////////////
    // Key handling
    ///////////////////////////////////////////////
    long lastdpad = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While sleeping, any key closes the gallery, as does Escape.
        if (isSleeping() || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            endSleep();
            finish();
            return true;
        }
        // Before the adapter is set there is no selected item, so keys get default handling.
        if (m_gallery.getAdapter() == null) {
            return super.onKeyDown(keyCode, event);
        }
        if (isSlideshow() == false && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // handle video control
            SnapImage image = (SnapImage) m_gallery.getSelectedItem();
            // On a video, center presses the on-screen play button when it is showing, instead of
            // toggling the slideshow.
            if (image != null && "video".equals(image.get("type"))) {
                View view = m_gallery.getSelectedView();
                if (view != null) {
                    View video = view.findViewById(R.id.button);
                    if (video != null && video.getVisibility() == View.VISIBLE) {
                        video.callOnClick();
                        return true;
                    }
                }
            }
        }
        // Play, play/pause, B, and center during a running or paused slideshow all toggle the
        // slideshow. With no slideshow at all, they start one. These keys are always consumed
        // here.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_B || ((isSlideshow() || m_pausedSlideshow) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            try {
                FrameLayout fl = (FrameLayout) m_gallery.getSelectedView();
                if (fl != null) {
                    View currentView = (View) fl.getTag();
                    if (currentView instanceof ZoomImageView) {
                        // This checks the slideshow state before it is toggled below, so the image
                        // animation stops or restarts to match the key press.
                        if (isSlideshow()) {
                            ((ZoomImageView) currentView).stopAnimating();
                        } else if (m_pausedSlideshow) {
                            ((ZoomImageView) currentView).startAnimation();
                        }
                    }
                }
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
            if (isSlideshow()) {
                Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
                m_pausedSlideshow = true;
                stopSlideshow(true);
            } else if (m_pausedSlideshow) {
                Toast.makeText(this, R.string.slideshow_play, Toast.LENGTH_SHORT).show();
                resumeSlideshow(true);
                m_pausedSlideshow = false;
            } else {
                handleOptionSelected(R.id.slideshow);
            }
            return true;
        }
        // try and control zooming on the selected image
        View view = m_gallery.getSelectedView();
        if (view != null) {
            View currentView = (View) view.getTag();
            if (isSlideshow() == false && currentView instanceof ZoomImageView) {
                // a double press of the center button toggles the zoom
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    long dtime = SystemClock.uptimeMillis();
                    // A second center press counts as a double press only within 1200 ms of the
                    // first, and only if it went down after the first was handled. Key repeats of
                    // a held button keep their original down time, so holding the button never
                    // counts as a double press.
                    if (dtime - lastdpad < 1200 && lastdpad < event.getDownTime()) {
                        // The double press becomes a volume key code, so the TV branch below
                        // treats it as zoom in or zoom out. lastdpad is then cleared so a third
                        // press starts a new pair.
                        if (((ZoomImageView) currentView).isZooming())
                            keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                        else
                            keyCode = KeyEvent.KEYCODE_VOLUME_UP;
                        lastdpad = 0;
                    } else {
                        lastdpad = SystemClock.uptimeMillis();
                    }
                }
                if (SDKHelper.isTV(this)) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        Toast.makeText(this, R.string.zoom_start, Toast.LENGTH_SHORT).show();
                        ((ZoomImageView) currentView).zoom(2.4f, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        ((ZoomImageView) currentView).resetZoom();
                        return true;
                    } else {
                        ZoomImageView zv = (ZoomImageView) currentView;
                        // Panning is only done while zoomed. Otherwise the arrows fall through,
                        // and DPAD_UP then opens the overflow menu.
                        if (zv.isZooming() && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                            // pan the zoomed image by simulating a drag from the center
                            float x = m_gallery.getWidth() / 2;
                            float y = m_gallery.getHeight() / 2;
                            MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
                            zv.onTouchEvent(touch);
                            // Each drag is a fifth of the gallery size and runs opposite to the
                            // arrow, so the hidden part in the arrow's direction comes into view.
                            // On a 1920x1080 gallery, DPAD_DOWN drags from (960, 540) to (960,
                            // 324).
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    y -= m_gallery.getHeight() / 5;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    y += m_gallery.getHeight() / 5;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    x += m_gallery.getWidth() / 5;
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    x -= m_gallery.getWidth() / 5;
                                    break;
                            }
                            touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0);
                            zv.onTouchEvent(touch);
                            // The gesture is lifted at the center rather than at the moved point.
                            touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2, 0);
                            zv.onTouchEvent(touch);
                            return true;
                        }
                    }
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleOptionSelected(R.id.overflow);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handleOptionSelected(R.id.overflow);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // handle video control
            View view1 = m_gallery.getSelectedView();
            if (view1 != null) {
                View video = view1.findViewById(844);
                if (video != null && video instanceof VideoView) {
                    video.onKeyDown(keyCode, event);
                    return true;
                }
            }
            // Media keys are consumed even when no video view is found. BUTTON_A goes on to the
            // slideshow handling below.
            if (keyCode != KeyEvent.KEYCODE_BUTTON_A)
                return true;
        }
        // Pausing here does not return, so the key still reaches the default handling at the end.
        if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
            // pause the running slideshow
            Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
            m_pausedSlideshow = true;
            stopSlideshow(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // start slideshow of this item
            handleOptionSelected(R.id.slideshow);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    ///////////////////////////////////////////////
    // Context menu 
    ///////////////////////////////////////////////
    
    public void prepareContextMenu(Menu contextMenu) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        MenuItem setWallpaper = contextMenu.findItem(R.id.wallpaper);
        MenuItem delete = contextMenu.findItem(R.id.delete);
        MenuItem move = contextMenu.findItem(R.id.move);
        MenuItem caption = contextMenu.findItem(R.id.editcaption);
        // Read-only mode hides every item that changes the image.
        if (pref.getBoolean("readonly", false)) {
            setWallpaper.setVisible(false);
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
        } else {
            setWallpaper.setVisible(SDKHelper.supportsWallpaper());
        }
        // TV devices cannot save, send, or set a wallpaper.
        if (Constants.AMAZON_TV || SDKHelper.isTV(this)) {
            MenuItem save = contextMenu.findItem(R.id.save);
            MenuItem send = contextMenu.findItem(R.id.send);
            MenuItem sendurl = contextMenu.findItem(R.id.sendurl);
            save.setVisible(false);
            send.setVisible(false);
            sendurl.setVisible(false);
            setWallpaper.setVisible(false);
        }
        MenuItem stream = contextMenu.findItem(R.id.viewstream);
        MenuItem showmap = contextMenu.findItem(R.id.showmap);
        // Contact and search albums allow no edits and no stream link. Other albums allow no
        // edits. The user's own albums have no stream link, since the images are already theirs.
        if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum)) {
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
        } else if (m_snapAlbum.isContact() == false && m_snapAlbum.isSearch() == false) {
            stream.setVisible(false);
        } else {
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
            stream.setVisible(false);
        }
        if (SDKHelper.isPicasaDead()) {
            MenuItem comments = contextMenu.findItem(R.id.comments);
            comments.setVisible(false);
            stream.setVisible(false);
            MenuItem url = contextMenu.findItem(R.id.sendurl);
            url.setVisible(false);
            delete.setVisible(false);
            move.setVisible(false);
            caption.setVisible(false);
        }
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        // The map is offered only when maps are available and the image has a "gps" value.
        if (SDKHelper.isMapsAvailable()) {
            if (image.get("gps") != null) {
                showmap.setVisible(true);
            } else {
                showmap.setVisible(false);
            }
        } else {
            showmap.setVisible(false);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleContextSelection(item.getItemId());
    }

    public boolean handleContextSelection(int itemId) {
        switch (itemId) {
            case R.id.comments: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageComments(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.delete: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                // The refresh result is set as soon as the delete is started, whatever its
                // outcome, so the calling screen reloads.
                ImageContextMenu.delete(this, m_bravazo, m_snapAlbum, (String) image.get("id"), image);
                setResult(Constants.RESULT_REFRESH);
                return true;
            }
            case R.id.details: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.editcaption: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                Intent intent = new Intent();
                intent.setClass(this, EditActivity.class);
                intent.putExtra("account", m_bravazo.getAccount());
                intent.putExtra("album", m_snapAlbum);
                intent.putExtra("image", image);
                // The edit screen is started for result with request code 204.
                startActivityForResult(intent, 204);
                return true;
            }
            case R.id.move: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                List<SnapImage> array = new ArrayList<SnapImage>(1);
                array.add(image);
                ImageContextMenu.move(this, m_bravazo, m_snapAlbum, array);
                setResult(Constants.RESULT_REFRESH);
                return true;
            }
            case R.id.save:
                onSave();
                return true;
            case R.id.send: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.sendurl: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
                return true;
            }
            case R.id.showmap: {
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                SnapImage[] images = new SnapImage[]{image};
                Intent intent = new Intent(this, GoogleMapActivity.class);
                intent.putExtra("image", images);
                intent.putExtra("album", m_snapAlbum);
                intent.putExtra("account", m_bravazo.getAccount());
                startActivity(intent);
                return true;
            }
            case R.id.viewstream: {
                Intent intent = new Intent();
                intent.setClass(this, SelectAlbumActivity.class);
                SnapAlbum album = new SnapAlbum();
                album.put("contact", true);
                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                album.put("name", image.get("username"));
                String u = (String) image.get("User");
                // The user id is the text between "/user/" and "/albumid/". For
                // ".../user/123/albumid/456" the id is "123". If either marker is missing, nothing
                // opens, but the item still counts as handled.
                int indx1 = u.indexOf("/user/");
                int indx2 = u.indexOf("/albumid/", indx1);
                if (indx1 != -1 && indx2 != -1) {
                    album.put("id", u.substring(indx1 + 6, indx2));
                    intent.putExtra("contactAlbum", album);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.wallpaper: {
                onSetWallpaper();
                return true;
            }
        }
        return false;
    }

    ///////////////////////////////////////////////
    // Permissions
    ///////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 (save) and 2 (wallpaper) must match those passed to requestPermissions.
        // A denial or an empty result does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSavePermission();
        }
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        }
    }

    public void onSetWallpaper() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
        }
    }

    public void onSetWallpaperPermission() {
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
    }

    public void onSave() {
        // From Android 10 (Q) on, saving goes ahead without asking for WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            onSavePermission();
        }
    }

    public void onSavePermission() {
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
    }

    ///////////////////////////////////////////////
    // Option menu 
    ///////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        try {
            // The cast button is only added with Play Services present, on non-Amazon devices, and
            // off TV. Any failure falls back to the non-cast menu.
            if (Constants.AMAZON_DEVICE || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS || SDKHelper.isTV(this)) {
                inflater.inflate(R.menu.gallerymenu_noncast, menu);
            } else {
                inflater.inflate(R.menu.gallerymenu, menu);
                createCastButton(menu);
            }
        } catch (Throwable t) {
            Bravazo.log("error creating cast containing menu", t);
            inflater.inflate(R.menu.gallerymenu_noncast, menu);
        }
        // On TV, every item goes to the overflow so the remote can reach it through the menu key.
        if (Constants.AMAZON_TV || SDKHelper.isTV(this)) {
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareCastButton(menu);
        MenuItem tagFilter = menu.findItem(R.id.tagfilter);
        tagFilter.setVisible(false);
        // This tests the adapter type, while isSlideshow() is a separate check. Refresh is hidden
        // whenever the slideshow pager is shown, even when paused.
        boolean isSlideshow = false;
        if (getGallery() != null)
            isSlideshow = getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter;
        MenuItem refresh = menu.findItem(R.id.refresh);
        refresh.setVisible(!isSlideshow);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Unless tap-to-stop is on, a running slideshow shows no overflow, refresh, or slideshow
        // items.
        if (pref.getBoolean("tapToStop", false) == false && isSlideshow()) {
            menu.findItem(R.id.overflow).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);
            menu.findItem(R.id.slideshow).setVisible(false);
        }
        MenuItem filterItem = menu.findItem(R.id.filter);
        filterItem.setVisible(false);
        MenuItem settingsItem = menu.findItem(R.id.settings);
        settingsItem.setVisible(false);
        // Picker mode and imported albums have nothing to refresh.
        if (Constants.isPicker() || getAlbum().isImported()) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleOptionSelected(item.getItemId());
    }


}
