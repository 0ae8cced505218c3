// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): a plain map that keeps a
// camera (target and zoom, Web Mercator), draws a tile grid, its markers and (my-location layer on)
// the device's location, reports long clicks as positions and renders a snapshot bitmap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final int TILE_SIZE = 256;
    private static final int SNAPSHOT_SIZE = 512;

    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean indoorEnabled;
    private boolean myLocationEnabled;
    private OnMapLongClickListener longClickListener;
    private MapView view;

    GoogleMap() {
    }

    View createView(Context context) {
        view = new MapView(context);
        return view;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        invalidate();
    }

    /** Draws the map as it is now into a bitmap of the view's size and hands it to the callback. */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        if (width <= 0 || height <= 0) {
            width = SNAPSHOT_SIZE;
            height = SNAPSHOT_SIZE;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawMap(new Canvas(bitmap), width, height);
        callback.onSnapshotReady(bitmap);
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldX(double longitude, double scale) {
        return (longitude + 180.0) / 360.0 * scale;
    }

    private static double worldY(double latitude, double scale) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }

    private LatLng fromScreen(float x, float y, int width, int height) {
        final double scale = scale();
        final double wx = worldX(target.longitude, scale) + x - width / 2.0;
        final double wy = worldY(target.latitude, scale) + y - height / 2.0;
        final double longitude = wx / scale * 360.0 - 180.0;
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
        return new LatLng(latitude, longitude);
    }

    private void drawMap(Canvas canvas, int width, int height) {
        final double scale = scale();
        final double left = worldX(target.longitude, scale) - width / 2.0;
        final double top = worldY(target.latitude, scale) - height / 2.0;

        canvas.drawColor(Color.rgb(232, 228, 216));
        final Paint grid = new Paint();
        grid.setColor(Color.rgb(200, 196, 186));
        grid.setStrokeWidth(1f);
        for (double x = Math.ceil(left / TILE_SIZE) * TILE_SIZE; x < left + width; x += TILE_SIZE) {
            canvas.drawLine((float) (x - left), 0, (float) (x - left), height, grid);
        }
        for (double y = Math.ceil(top / TILE_SIZE) * TILE_SIZE; y < top + height; y += TILE_SIZE) {
            canvas.drawLine(0, (float) (y - top), width, (float) (y - top), grid);
        }

        final Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.BLACK);
        label.setTextSize(24f);
        label.setTextAlign(Paint.Align.CENTER);
        final Location here = myLocation();
        if (here != null) {
            final float x = (float) (worldX(here.getLongitude(), scale) - left);
            final float y = (float) (worldY(here.getLatitude(), scale) - top);
            pin.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 10f, pin);
            pin.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(x, y, 7f, pin);
        }
        for (Marker marker : markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            final float x = (float) (worldX(marker.getPosition().longitude, scale) - left);
            final float y = (float) (worldY(marker.getPosition().latitude, scale) - top);
            pin.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 14f, pin);
            pin.setColor(Color.rgb(219, 68, 55));
            canvas.drawCircle(x, y, 11f, pin);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x, y - 22f, label);
            }
        }
    }

    /** The device's newest known location while the my-location layer is on, else null. */
    private Location myLocation() {
        if (!myLocationEnabled || view == null) {
            return null;
        }
        final LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                final Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not allowed or not present: skip it
            }
        }
        return newest;
    }

    private final class MapView extends View {
        private final GestureDetector gestureDetector;

        MapView(Context context) {
            super(context);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (longClickListener != null) {
                        longClickListener.onMapLongClick(fromScreen(e.getX(), e.getY(), getWidth(), getHeight()));
                    }
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawMap(canvas, getWidth(), getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
