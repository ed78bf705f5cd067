/*
 * Shows a destination passed in intent extras as a pin on an osmdroid map that uses only offline
 * tiles and is confined to a fixed bounding box, then routes to it from the device's location.
 * onCreate reads the coordinates, sets up the map and header, draws the destination pin after a
 * short delay and asks LocationController for a single location fix. Each non-null location starts
 * drawPath, which fetches directions off the main thread through buildDirection. Back on the main
 * thread it clears every overlay, draws the route or shows a toast for the failure kind, and
 * redraws both pins. The location listener is removed in onPause and added again in onResume.
 */
package com.ralnorex.BazarKG;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnorex.bazar.client.utils.GeneralUtils;
import com.ralnorex.bazar.client.utils.GoogleDirections;
import com.ralnorex.bazar.client.utils.LocationController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class MapActivity extends FragmentActivity implements View.OnClickListener, LocationController.ILocationChangeListener{
    private long containerPositionId = -1;

    /**
     * id открытого рынка
     */
    private int marketId;
    private String marketName = null;
    /**
     * Слои и представления карты
     */
    private MapView mMapView;
    /**
     * Контролы для работы с текущим местоположением
     */
    private TextView tvDistance;
    private ImageView ivFindMe;
    /**
     * Пин главного маркера
     */
    private BitmapDrawable markerDrawable;
    /**
     * Пин своей геолокации
     */
    private BitmapDrawable meMarkerDrawable;

    /**
     * Destination to route to; it stays null when either coordinate extra is missing, and every
     * caller that reaches drawMarkers or drawPath checks it first.
     */
    private GoogleDirections.LatLng destPoint;

    private String pointTitle;
    private String pointDesc;

    /**
     * The latitude and longitude extras are read with getSerializableExtra and cast to Double, so
     * the sender must put them as double values; a Float or String there would throw
     * ClassCastException.
     */
    public static final String INPUT_EXTRA_LOCATION_LATITUDE = "lat";
    public static final String INPUT_EXTRA_LOCATION_LONGITUDE = "lng";
    public static final String INPUT_EXTRA_DESCRIPTION = "decr";
    public static final String INPUT_EXTRA_TITLE = "title";

    /*
        (non-Javadoc)
        @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both coordinates must be present for a destination; if either extra is missing or null,
        // destPoint stays null and only the message box is shown.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.market_map);

        Intent intent = getIntent();
        Double lat = (Double) intent.getSerializableExtra(INPUT_EXTRA_LOCATION_LATITUDE);
        Double lng = (Double) intent.getSerializableExtra(INPUT_EXTRA_LOCATION_LONGITUDE);

        if (lat != null && lng != null){
            pointTitle = intent.getStringExtra(INPUT_EXTRA_TITLE);
            pointDesc = intent.getStringExtra(INPUT_EXTRA_DESCRIPTION);
            destPoint = new GoogleDirections.LatLng(lat, lng);
        }

        if (destPoint == null){
            GeneralUtils.showMessageBox(this, "", "Координаты объекта недоступны");
        }

        mMapView = findViewById(R.id.mm_svMap);

        initMap();

        //header

        HeaderFragment headerFragment = new HeaderFragment(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fl_FragmentContainer, headerFragment);
        ft.commit();

        tvDistance = findViewById(R.id.mm_tvDistance);
        ivFindMe = findViewById(R.id.mm_ivFindMe);
        ivFindMe.setOnClickListener(this);


        markerDrawable =
                (BitmapDrawable) getResources().getDrawable(R.drawable.map_mark);

        meMarkerDrawable =
                (BitmapDrawable) getResources().getDrawable(R.drawable.marker);

        // Both pins are scaled as for a 140 dpi target density rather than the display's density;
        // drawMarker does not use these instances, so its pin keeps the default scaling.
        markerDrawable.setTargetDensity(140);
        meMarkerDrawable.setTargetDensity(140);

        // The first destination pin is drawn 400 ms later on the main thread; the overlay clear in
        // drawPath removes it, and drawMarkers puts it back together with the "me" pin.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destPoint != null)
                    drawMarker(destPoint, true);
            }
        }, 400);


        // createInstance must run before getInstance; the single location request ends in
        // onLocationChanged, which starts routing.
        LocationController.createInstance(this);
        LocationController.getInstance().addLocationChangeListener(this);
        LocationController.getInstance().requestSingleLocation();
    }

    /**
     * Инициализация карты
     */

    private void initMap()
    {
        // theme
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        // No tiles are downloaded, so only tiles already available on the device are rendered.
        mMapView.setUseDataConnection(false);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);

        // The starting zoom of 13 set in initMap must stay inside this 12–16 range.
        mMapView.setMinZoomLevel(12);
        mMapView.setMaxZoomLevel(16);

        // The arguments are north, east, south and west edges, giving latitudes 42.760–43.054 and
        // longitudes 74.295–74.891; the initial centre 42.876044, 74.611358 lies inside this box.
        BoundingBoxE6 bb = new BoundingBoxE6(
                43.054, 74.891,
                42.760, 74.295
        );

        mMapView.setScrollableAreaLimit(bb);

        IMapController mMapController = mMapView.getController();
        mMapController.setZoom(13);
        GeoPoint gPt = new GeoPoint(42.876044, 74.611358);
        mMapController.setCenter(gPt);
    }

    /**
     * Runs a blocking directions request, so it must be called off the main thread. A null
     * response or any status other than OK becomes an IllegalStateException. Every decoded point
     * of every step of every leg of every route is appended to one list in order, so several
     * routes would join into a single path; steps without a polyline are skipped, and no routes
     * gives an empty list.
     */
    private List<IGeoPoint> buildDirection(GoogleDirections.LatLng startPoint, GoogleDirections.LatLng endPoint) throws IOException, IllegalStateException {
        List<IGeoPoint> polyLinePoints = new ArrayList<IGeoPoint>();
        GoogleDirections googleDirections = new GoogleDirections();
        GoogleDirections.DirectionsResponse directions = googleDirections.getDirections(startPoint.getLat(), startPoint.getLng(), endPoint.getLat(), endPoint.getLng());
        if (directions == null) {
            throw new IllegalStateException("Cannot connect with Google services");
        }


        if (directions.getStatus() != GoogleDirections.Status.OK) {
            throw new IllegalStateException("Path not found");
        }

        List<GoogleDirections.Routes> routes = directions.getRoutes();
        for (GoogleDirections.Routes route : routes) {
            for (GoogleDirections.Leg leg : route.getLegs()) {
                for (GoogleDirections.Step step : leg.getSteps()) {
                    if (step.getPolyline() != null) {
                        for (GoogleDirections.LatLng p : step.getPolyline().getDecodedPoints()) {
                            polyLinePoints.add(new GeoPoint(p.getLat(), p.getLng()));
                        }
                    }
                }
            }
        }

        return polyLinePoints;
    }

    /**
     * Adds a blue path, 5 px wide, on top of the existing overlays; it does not remove earlier
     * paths itself, which is why drawPath clears the overlays first.
     */
    private void drawPolyLines(List<IGeoPoint> geoPoints){
        PathOverlay myPath = new PathOverlay(Color.BLUE, this);
        myPath.addPoints(geoPoints);
        Paint paint = myPath.getPaint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(5.0f);
        myPath.setPaint(paint);
        mMapView.getOverlayManager().add(myPath);
    }

    /**
     * Needs a non-null destPoint. Adds one overlay with the destination pin, which carries
     * pointTitle and pointDesc, and a second with the start pin labelled "Я". The map then
     * animates to the destination, not to the user.
     */
    private void drawMarkers(GoogleDirections.LatLng startPoint) {
        List<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
        GeoPoint dest = new GeoPoint(destPoint.getLat(), destPoint.getLng());
        overlayItemList.add(new OverlayItem("dest", pointTitle, pointDesc, dest));

        ItemizedIconOverlay<OverlayItem> marker = new ItemizedIconOverlay<OverlayItem>(
                overlayItemList, markerDrawable, null, mMapView.getResourceProxy());

        mMapView.getOverlayManager().add(marker);

        List<OverlayItem> meItemList = new ArrayList<OverlayItem>();
        meItemList.add(new OverlayItem("me",
                "Я",
                "",
                new GeoPoint(startPoint.getLat(), startPoint.getLng())
        ));

        ItemizedIconOverlay<OverlayItem> meMarker = new ItemizedIconOverlay<OverlayItem>(
                meItemList, meMarkerDrawable, null, mMapView.getResourceProxy());

        mMapView.getOverlayManager().add(meMarker);

        mMapView.getController().animateTo(dest);
    }

    /**
     * Result codes: 0 success, -1 IllegalStateException (no response or non-OK status), -2
     * IOException, -3 any other exception. geoPoints is written in doInBackground and read in
     * onPostExecute.
     */
    private void drawPath(final GoogleDirections.LatLng startPoint, final GoogleDirections.LatLng endPoint){
        new AsyncTask<Void, Void, Integer>() {
            private List<IGeoPoint> geoPoints = null;

            @Override
            protected Integer doInBackground(Void... params) {
                try{
                    geoPoints = buildDirection(startPoint, endPoint);
                    return 0;
                } catch (IllegalStateException e){
                    e.printStackTrace();
                    return -1;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -2;
                } catch (Exception e){
                    e.printStackTrace();
                    return -3;
                }
            }

            @Override
            protected void onPostExecute(Integer done) {
                super.onPostExecute(done);

                // Wiping all overlays first stops repeated location updates from stacking routes
                // and pins.
                mMapView.getOverlayManager().clear();

                switch (done){
                    case 0:
                        if (geoPoints != null)
                            drawPolyLines(geoPoints);
                        break;
                    case -1:
                        Toast.makeText(MapActivity.this, "Путь не найден", Toast.LENGTH_SHORT).show();
                        break;
                    case -2:
                        Toast.makeText(MapActivity.this, "Неудалось обратиться к сервисам поиска путей", Toast.LENGTH_SHORT).show();
                        break;
                    case -3:
                        Toast.makeText(MapActivity.this, "Ошибка построения пути", Toast.LENGTH_SHORT).show();
                        break;
                }

                // Pins are redrawn whatever the outcome, so a failed route still shows both
                // positions.
                drawMarkers(startPoint);
            }
        }.execute();
    }

    /**
     * Unlike drawMarkers, this loads a fresh map_mark drawable instead of the density-adjusted
     * markerDrawable, and draws only the destination.
     */
    private void drawMarker(GoogleDirections.LatLng point, boolean animateTo){
        List<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
        GeoPoint dest = new GeoPoint(point.getLat(), point.getLng());
        overlayItemList.add(new OverlayItem("dest", pointTitle, pointDesc, dest));

        ItemizedIconOverlay<OverlayItem> marker = new ItemizedIconOverlay<OverlayItem>(
                overlayItemList, getResources().getDrawable(R.drawable.map_mark), null, mMapView.getResourceProxy());

        mMapView.getOverlayManager().add(marker);

        if (animateTo)
            mMapView.getController().animateTo(dest);
    }

    /**
     * Clicks on ivFindMe arrive here, but the body is empty, so they have no effect.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Keeps its items in a list and calls populate after each add, so ItemizedOverlay rebuilds its
     * items through size and createItem. Taps on an item are consumed, and snapping never happens.
     */
    public static class CustomOverLay extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

        private MapView mapView;

        public CustomOverLay(Drawable marker, MapView mapView) {
            super(marker, mapView.getResourceProxy());
            this.mapView = mapView;
        }

        public void addOverlayItem(OverlayItem item) {
            overlayItems.add(item);
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return overlayItems.get(i);
        }

        @Override
        public int size() {
            return overlayItems.size();
        }

        @Override
        protected boolean onTap(int index) {
            return true;
        }

        @Override
        public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed while paused so no route requests or toasts start in the background.
        LocationController.getInstance().removeLocationChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again when the activity returns to the foreground.
        LocationController.getInstance().addLocationChangeListener(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored; each real fix shows a toast and rebuilds the whole route from
        // that position.
        if (location != null) {
            Toast.makeText(this, "Местоположение обновлено", Toast.LENGTH_SHORT).show();
            // without a destination there is nothing to route to
            if (destPoint != null)
                drawPath(new GoogleDirections.LatLng(location.getLatitude(), location.getLongitude()), destPoint);
        }
    }

    /**
     * Changes in availability are ignored.
     */
    @Override
    public void onConnectEvent(boolean isAvailable) {

    }
}
