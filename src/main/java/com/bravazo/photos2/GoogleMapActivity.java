/*
 * Shows the geotagged images passed in the "image" extra as thumbnail markers on a map, then fits
 * the view to them. Each image's "gps" text is split into latitude and longitude and turned into a
 * GeoPoint in microdegrees. Each point gets its own CustomItemizedOverlay, whose marker is the
 * image's rounded thumbnail, or the app icon when none can be decoded. After all markers are
 * placed, the bounding box of the collected points sets the zoom span and the centre.
 */
package com.bravazo.photos2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.bravazo.photos2.data.SmugAlbum;
import com.bravazo.photos2.data.SmugImage;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.Account;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GoogleMapActivity extends MapActivity {
    private SmugMug m_smugMug = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Account account = (Account) intent.getSerializableExtra("account");
        Object[] images = (Object[]) intent.getSerializableExtra("image");
        SmugAlbum album = (SmugAlbum) intent.getSerializableExtra("album");

        m_smugMug = SmugMug.getInstance(this, account);

        // Debug builds switch to a separate Maps key before the MapView is created with it.
        String apiKey = "YOUR_MAPS_API_KEY";
        if (SDKHelper.isDebugBuild(this)) {
            apiKey = "YOUR_DEBUG_MAPS_API_KEY";
        }

        MapView mapView = new MapView(this, apiKey);
        mapView.setBuiltInZoomControls(true);
        mapView.setEnabled(true);
        mapView.setClickable(true);
        mapView.setTraffic(false);

        List<Overlay> mapOverlays = mapView.getOverlays();

        List<GeoPoint> points = new ArrayList<GeoPoint>();

        for (Object oImage : images) {
            SmugImage image = (SmugImage) oImage;
            String gps = (String) image.get("gps");
            // The gps value holds latitude and longitude separated by a space, for example "37.5
            // -122.1". Values without a space are skipped and get no marker.
            int index = gps.indexOf(' ');
            if (index != -1) {
                double latitude = Double.valueOf(gps.substring(0, index));
                double longitude = Double.valueOf(gps.substring(index + 1));

                try {
                    // Only the path of the thumbnail URL is kept and decoded as a local file. If
                    // no bitmap can be decoded from that path, the app icon is used.
                    String file = new URL(m_smugMug.getImageFileURL(this, (String) album.get("id"), image, "thumbnail")).getPath();
                    Drawable drawable = getResources().getDrawable(R.drawable.icon);
                    if (file != null) {
                        Bitmap bm = BitmapFactory.decodeFile(file);
                        if (bm != null) {
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics dis = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(dis);
                            int size = 75;
                            // The 75 is in density-independent pixels: at 160 dpi the marker is 75
                            // px wide, and at 320 dpi it is 150 px.
                            int width = (int) (size * (dis.densityDpi / 160f));
                            drawable = new BitmapDrawable(this.getResources(), SmugMug.getRoundedCornerBitmap(this, SmugMug.resizeBitmap(bm, width)));
                        }
                    }

                    // Each image gets its own overlay holding one item, because the marker
                    // drawable differs per image.
                    CustomItemizedOverlay itemizedoverlay = new CustomItemizedOverlay(drawable, this);
                    // Degrees become integer microdegrees, so a latitude of 37.5 becomes 37500000.
                    GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
                    OverlayItem overlayitem = new OverlayItem(point, (String) image.get("Caption"), (String) image.get("owner"));

                    points.add(point);
                    itemizedoverlay.addOverlay(overlayitem);
                    mapOverlays.add(itemizedoverlay);
                }
                catch (Throwable t) {
                    SmugMug.log("", t);
                }
            }
        }

        MapController controller = mapView.getController();
        // Min and max start at the opposite integer extremes so that the first point sets all
        // four. With no points they stay there, which is why the zoom below is skipped for an
        // empty list.
        int minLatitude = Integer.MAX_VALUE;
        int maxLatitude = Integer.MIN_VALUE;
        int minLongitude = Integer.MAX_VALUE;
        int maxLongitude = Integer.MIN_VALUE;
        for (GeoPoint point : points) {
            minLatitude = Math.min(point.getLatitudeE6(), minLatitude);
            minLongitude = Math.min(point.getLongitudeE6(), minLongitude);
            maxLatitude = Math.max(point.getLatitudeE6(), maxLatitude);
            maxLongitude = Math.max(point.getLongitudeE6(), maxLongitude);
        }

        int spanLatitude = Math.abs(minLatitude - maxLatitude);
        int spanLongitude = Math.abs(minLongitude - maxLongitude);

        // A zero span, as with a single point or identical coordinates, is widened to 80000
        // microdegrees (0.08 degrees) so zoomToSpan gets a usable area.
        if (spanLatitude == 0) {
            spanLatitude = 80000;
        }
        if (spanLongitude == 0) {
            spanLongitude = 80000;
        }
        setContentView(mapView);
        if (!points.isEmpty()) {
            controller.zoomToSpan(spanLatitude, spanLongitude);
            // Centres on the midpoint of the box. For latitudes 10000000 and 20000000 the centre
            // is 15000000.
            controller.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
        }
    }

    /**
     * Sets the drawable's bounds to its intrinsic size, with its top-left corner at the origin,
     * and returns the same drawable.
     */
    public static Drawable applyBounds(Drawable balloon) {
        // Get the balloon's size
        int wd = balloon.getIntrinsicWidth();
        int ht = balloon.getIntrinsicHeight();

        // Apply basic boundaries
        balloon.setBounds(0, 0, wd, ht);

        return balloon;
    }

    /**
     * MapActivity requires this method. No route is drawn, so it reports false.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
        private Context context;

        public CustomItemizedOverlay(Drawable defaultMarker) {
            // boundCenter sets the marker's bounds so the image is centred on its GeoPoint.
            super(boundCenter(defaultMarker));
        }

        public CustomItemizedOverlay(Drawable defaultMarker, Context context) {
            this(defaultMarker);
            this.context = context;
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mapOverlays.get(i);
        }

        @Override
        public int size() {
            return mapOverlays.size();
        }

        /**
         * Taps on a marker are consumed and do nothing further.
         */
        @Override
        protected boolean onTap(int index) {
            OverlayItem item = mapOverlays.get(index);
            return true;
        }

        public void addOverlay(OverlayItem overlay) {
            mapOverlays.add(overlay);
            // populate() must run after each addition so that ItemizedOverlay re-reads size() and
            // createItem().
            populate();

        }

        public int getLatSpanE6() {
            // Returns the first item's latitude in microdegrees, and the next method returns its
            // longitude. Both throw if the overlay holds no items.
            OverlayItem item = mapOverlays.get(0);
            return item.getPoint().getLatitudeE6();
        }

        public int getLonSpanE6() {
            OverlayItem item = mapOverlays.get(0);
            return item.getPoint().getLongitudeE6();
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Only the non-shadow pass is drawn, so markers appear without a shadow.
            if (!shadow) {
                super.draw(canvas, mapView, shadow);
            }
        }
    }

    public class MyMapView extends MapView {
        int oldZoomLevel = -1;

        public MyMapView(Context context, String apiKey) {
            super(context, apiKey);
        }

        public MyMapView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MyMapView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            int newZoomLevel = getZoomLevel();
            // The first draw only records the zoom level. Each later change of level triggers one
            // extra invalidate(), so the map redraws at the new zoom.
            if (newZoomLevel != oldZoomLevel) {
                if (oldZoomLevel != -1)
                    invalidate();
                oldZoomLevel = getZoomLevel();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button closes the map.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
