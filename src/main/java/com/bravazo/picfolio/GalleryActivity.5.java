package com.bravazo.picfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.picfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.operations.SnapAlbumOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.RemoveImportAsyncTask;
import com.bravazo.picfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.picfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.ICancelTask;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen photo viewer for one album; menu and remote-key actions all go through
 * handleOptionSelected.
 */
public class GalleryActivity extends CastActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback, IProgress, IRefresh, ITagFilterActivity,
        IMediaScanner {
	
	private Bravazo            m_bravazo    = null;
	private SnapAlbum           m_snapAlbum   = null;
	private GalleryWidget m_gallery     = null;
	private boolean             m_pausedSlideshow = false;
	
	/**
	 * Returns true when the item id is handled here and false for any other id, so the caller can
	 * pass it on.
	 */
	public boolean handleOptionSelected(int itemId) {
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.overflow: {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				View bottomSheet = getLayoutInflater().inflate(R.layout.gallery_bottomsheet, null);
				if (SDKHelper.isTV(this)) {
					// Padding is the "calibrate" preference plus 2 raw pixels on every side. For
					// example, calibrate 10 gives 12 px.
					int padding = prefs.getInt("calibrate", 0) + 2;
					bottomSheet.setPadding(padding, padding, padding, padding);
					View nestedLayout = bottomSheet.findViewById(R.id.nested_layout);
					if (nestedLayout != null) {
						nestedLayout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
					}

				}
                // With nothing selected, no sheet is shown, but the item still counts as handled.
                final SnapImage image = (SnapImage)m_gallery.getSelectedItem();
				if (image == null) {
					return true;
				}
                String text = (String)image.get("name");
                if (text != null) {
                    bottomSheet.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) bottomSheet.findViewById(R.id.bottom_sheet_header_title);
                    textView.setText(text);
                    ImageView imageView = (ImageView)bottomSheet.findViewById(R.id.bottom_sheet_header_icon);
                    imageView.setImageBitmap(null);
                    try {
                        ICancelTask task = null;
                        // Network paths use the SMB loader. Both loaders fetch a 120-size
                        // thumbnail into the header icon.
                        if (PhotoUtils.isNetwork(image.m_data)) {
                            task = new SMBThumbGetImageAsyncTask(this, m_bravazo, imageView, m_snapAlbum, image, "thumbnail", 120, true);
                        }
                        else {
                            task = new ThumbGetImageAsyncTask(this, m_bravazo, imageView, m_snapAlbum, image, "thumbnail", 120, true);
                        }
                        task.execute();
                    }
                    catch (Throwable ex) {
                        Bravazo.log("", ex);
                    }
                }
                else {
                    bottomSheet.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                }
                bottomSheet.findViewById(R.id.action_zoom).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        View view = m_gallery.getSelectedView();
                        if (view != null) {
                            ZoomImageView imageView = (ZoomImageView) view.getTag();
                            // Zoom toggles: a zoomed image resets, otherwise it zooms 2.2x about
                            // the gallery centre. For a 1920x1080 gallery that centre is (960,
                            // 540).
                            if (imageView.isZooming()) {
                                imageView.resetZoom();
                            }
                            else {
                                int x = m_gallery.getWidth() / 2;
                                int y = m_gallery.getHeight() / 2;

                                // point x,y in the center of selected image
                                imageView.zoom(2.2F, x, y);
                            }
                        }
						dialog.dismiss();
					}
                });
                // Zoom is offered only on TV, where pinch gestures aren't available.
                if (!SDKHelper.isTV(this))
                    bottomSheet.findViewById(R.id.action_zoom).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.send);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					bottomSheet.findViewById(R.id.action_share).setVisibility(View.GONE);

				bottomSheet.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.sendurl);
						dialog.dismiss();
					}
				});

                bottomSheet.findViewById(R.id.action_share_link).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.save);
						dialog.dismiss();
					}
				});
                // The export rules below only ever hide the row, so their order does not matter.
                if (PhotoUtils.isLocal(image.m_data) || (!prefs.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this))) {
                    bottomSheet.findViewById(R.id.action_export).setVisibility(View.GONE);
                }
                if (Constants.isPicker() || getAlbum().isImported()) {
                    bottomSheet.findViewById(R.id.action_export).setVisibility(View.GONE);
                }
				bottomSheet.findViewById(R.id.action_move).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.move);
						dialog.dismiss();
					}
				});
                bottomSheet.findViewById(R.id.action_move).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.details);
						dialog.dismiss();
					}
				});
                if (image.isImported()) {
                    // change the text on the remove button to say remove import
                    BottomSheetItem v = (BottomSheetItem) bottomSheet.findViewById(R.id.action_delete);
                    v.setText(getResources().getString(com.bravazo.photos2.R.string.remove_import));
                    // For imported images the delete row becomes "remove import" behind a
                    // confirmation. The bottom sheet is dismissed before the inner dialog variable
                    // is declared, so that dismiss closes the sheet, not the confirm dialog.
                    bottomSheet.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            MaterialDialog dialog = new MaterialDialog.Builder(GalleryActivity.this)
                                    .title(R.string.areyousure)
                                    .content(getResources().getString(com.bravazo.photos2.R.string.remove_are_you_sure))
                                    .positiveText(R.string.dialog_yes).positiveFocus(true)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            // The task takes a list, so the single image is
                                            // wrapped in a one-element list.
                                            List<SnapImage> images = new ArrayList<SnapImage>();
                                            images.add(image);
                                            RemoveImportAsyncTask deleteAsyncTask = new RemoveImportAsyncTask(GalleryActivity.this, m_bravazo, (String) getAlbum().get("id"), images);
                                            deleteAsyncTask.execute();
                                        }
                                    })
                                    .negativeText(R.string.dialog_no)
                                    .build();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                            dialog.show();
                        }
                    });
                }
                else {
                    bottomSheet.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.delete);
                            dialog.dismiss();
                        }
                    });
                    // Delete is offered only for local images, and not when read-only, on TV, or
                    // for another album. Non-local images that are not imported never show it.
                    if (PhotoUtils.isLocal(image.m_data)) {
                        BottomSheetItem v = (BottomSheetItem) bottomSheet.findViewById(R.id.action_delete);
                        v.setText(getResources().getString(com.bravazo.photos2.R.string.action_delete));
                        if (prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
                            bottomSheet.findViewById(R.id.action_delete).setVisibility(View.GONE);
                    }
                    else
                        bottomSheet.findViewById(R.id.action_delete).setVisibility(View.GONE);
                }
				bottomSheet.findViewById(R.id.acion_folder_thumbnail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The cascading-refresh result tells the calling screen to reload after
                        // the folder thumbnail changes.
                        m_bravazo.setAsFolderThumbnail(GalleryActivity.this, m_snapAlbum, image);
						setResult(Constants.RESULT_CASCADING_REFRESH);
                        dialog.dismiss();
					}
				});

                bottomSheet.findViewById(R.id.acion_folder_thumbnail).setVisibility(View.GONE);
				bottomSheet.findViewById(R.id.action_wallpaper).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleContextSelection(R.id.wallpaper);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					bottomSheet.findViewById(R.id.action_wallpaper).setVisibility(View.GONE);

				bottomSheet.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
                            // The selected item is read again at click time instead of using the
                            // image captured when the sheet was built. The cached file and
                            // in-memory bitmap are cleared for both the full image and the
                            // thumbnail, so refresh() reloads them from the source.
                            SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                            String type = image.getURLForType(GalleryActivity.this, (String) m_snapAlbum.get("URL"), "image");
							String path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, type)).getPath();
							if (path != null)
								new File(path).delete();
							Bravazo.m_bitmaps.remove(path);
                            type = image.getURLForType(GalleryActivity.this, (String) m_snapAlbum.get("URL"), "thumbnail");
                            path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, type)).getPath();
							if (path != null)
								new File(path).delete();
							Bravazo.m_bitmaps.remove(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
						refresh();
						dialog.dismiss();
					}
				});
				// Refresh appears only on TV, and never in picker mode or for imported albums.
				if (!SDKHelper.isTV(this))
					bottomSheet.findViewById(R.id.action_refresh).setVisibility(View.GONE);
				else if (Constants.isPicker() || getAlbum().isImported())
					bottomSheet.findViewById(R.id.action_refresh).setVisibility(View.GONE);

				// showTitle is read once when the sheet is built. The click writes its negation,
				// and the sheet is dismissed after every toggle, so the captured value never goes
				// stale within one sheet.
				final boolean showTitle = prefs.getBoolean("alwaysShowCaptions", false);
				bottomSheet.findViewById(R.id.action_showtitle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_showtitle");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("alwaysShowCaptions", !showTitle);
						editor.apply();
						showPhotoInformation();
						dialog.dismiss();
					}
				});
				BottomSheetItem v = (BottomSheetItem) bottomSheet.findViewById(R.id.action_showtitle);
				// The switch only forwards to the row's click handler, so tapping the switch and
				// tapping the row share one toggle path.
				v.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						bottomSheet.findViewById(R.id.action_showtitle).callOnClick();
					}
				}, showTitle);
				// The caption toggle is TV-only and hidden while a slideshow is running or paused.
				if (!SDKHelper.isTV(this) || isSlideshow() || m_pausedSlideshow)
					bottomSheet.findViewById(R.id.action_showtitle).setVisibility(View.GONE);

				bottomSheet.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});
				// On TV, focus starts on Settings, and pressing D-pad down from it closes the
				// sheet.
				if (SDKHelper.isTV(this)) {
					bottomSheet.findViewById(R.id.action_settings).requestFocus();
					bottomSheet.findViewById(R.id.action_settings).setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
								dialog.dismiss();
								return true;
							}
							return false;
						}
					});
				}
				// close the bottom sheet when the menu key is pressed
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                    @Override
                    public boolean onKey(DialogInterface i, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                            dialog.dismiss();
							return true;
                        }
						return false;
					}
                });


				// The content must be set before the behaviour state is changed. Expanding fully
				// keeps every row reachable without dragging.
				dialog.setContentView(bottomSheet);

				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.show();

			}
			return true;
		case R.id.settings: {
				Intent intent = new Intent(GalleryActivity.this, SettingsActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("gallery", true);
				// Request code 202 tags this launch for the activity-result callback.
				startActivityForResult(intent, 202);
			}
			return true;
		case R.id.refresh: {
				try {
                    SnapImage image = (SnapImage)m_gallery.getSelectedItem();
					// Unlike the bottom-sheet refresh, this path passes "image" and "thumbnail"
					// straight through as types.
					String path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, "image")).getPath();
					if (path != null)
						new File(path).delete();
					Bravazo.m_bitmaps.remove(path);
					path = Uri.parse(m_bravazo.getImageFileURL(GalleryActivity.this, (String)m_snapAlbum.get("id"), image, "thumbnail")).getPath();
					if (path != null)
						new File(path).delete();
					Bravazo.m_bitmaps.remove(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				refresh();
            }
			return true;
		case R.id.filter: {
				showRatingFilter();
				return true;
			}
		case R.id.slideshow:
			{
				IAP.incrementSlideshow(GalleryActivity.this);
                Toast.makeText(this, R.string.startingslideshow, Constants.DURATION_ERROR).show();
                // When the adapter is a slideshow adapter, its shuffled positions are reused so
                // the slideshow keeps that order. Otherwise null is passed.
                List<Integer> randomPositions = null;
                if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                    randomPositions = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions;
                }
                startSlideshow(false, randomPositions, true);
                // The tag can be null if the current page's image view isn't bound yet, so the
                // animation is only started when it exists.
                if (m_gallery != null && m_gallery.getSelectedView() != null) {
                    if (m_gallery.getSelectedView().getTag() != null) {
                        ZoomImageView imageView = (ZoomImageView) m_gallery.getSelectedView().getTag();
                        imageView.startAnimation();
                    }
                }
            }
			return true;
		default:
			break;
		}
		return false;
	}
}
