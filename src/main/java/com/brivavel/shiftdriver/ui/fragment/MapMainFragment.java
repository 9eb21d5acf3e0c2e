/*
 * Shows a Google Map inside a fragment with the driver's position, the pickup (A) and dropoff (B)
 * markers, and route lines for the active ride. The MapView is created in onActivityCreated, each
 * lifecycle call is passed on to it, and success, failure and loaded flags are written to the
 * default shared preferences. After the map view's first layout, a custom driver marker bitmap is
 * built by drawing an inflated layout onto a canvas, and a Picasso-loaded logo is then drawn on
 * top of it. EventBus delivers direction and location events on a background thread. Polylines are
 * decoded there, and all map drawing is posted to the UI thread. Camera behaviour depends on the
 * last action passed to onFABActionClick, which is kept in stateMapCameraButtons.
 */
package com.brivavel.shiftdriver.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.MainActivity;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.eventbus.DriverToADirectionsEvent;
import com.brivavel.shiftdriver.eventbus.DriverToBDirectionsEvent;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.ride.json.Dropoff;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.brivavel.util.loc.MapHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MapMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapMainFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    private static final String TAG = MapMainFragment.class.getSimpleName();

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments bundle in onCreate when arguments are present.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Stays null until onMapReady. Every drawing and camera method checks it, so calls made before
     * the map is ready do nothing.
     */
    private GoogleMap mMap;
    private LinearLayout linearLayout;
    /**
     * Each A/B marker is removed and recreated by drawMapABMarkers, and removed and nulled by
     * clearMapMarkers.
     */
    private Marker markerA;
    private Marker markerB;
    /**
     * Written on the UI thread by the draw methods and nulled by clearMapMarkers. Each draw
     * removes the previous line first, so at most one line of each kind is on the map.
     */
    private volatile Polyline polyLineDottedGray;
    private volatile Polyline polyLineSolidBlue;
    private View view;
    private MapView mapView;
    /**
     * Inflated without a parent and never attached to the view hierarchy. It is only measured,
     * laid out and drawn into bitmapDriverMarker.
     */
    private View mapMarkerDriver;
    /**
     * Holds the full marker image: the inflated layout, with the driver logo drawn over its top
     * square. It is created once and reused for every driver marker icon.
     */
    private Bitmap bitmapDriverMarker;
    private Canvas canvasDriverBitmap;
    private int widthDriverBitmap;
    private int heightFullBitMap;
    private int heightDriverBitMap;

    /**
     * These hold View.MeasureSpec-encoded values with mode EXACTLY, not plain pixel sizes, and are
     * passed straight to measure().
     */
    private int measuredWidthDriverMarkerBitmap;
    private int measuredHeightDriverMarkerBitmap;

    /**
     * Starts as true, so LocationEvent handling is not held back before the global layout callback
     * runs. That callback sets it to true again.
     */
    boolean isMapLayedOut = true;
    /**
     * The last action passed to onFABActionClick. On an active ride, location updates move the
     * camera only when this is "Location".
     */
    private String stateMapCameraButtons = "AToB";

    /**
     * Kept as a field so onDestroyView can remove the listener if the first layout never happened.
     * It is nulled once removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Replaced, not moved, on every location update or logo load: the old marker is removed and a
     * new one is added.
     */
    private volatile Marker driverMarker;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MapMainFragment.
     */
    public static MapMainFragment newInstance(String param1, String param2) {
        MapMainFragment fragment = new MapMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public MapMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the public constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_map_main, container, false);
        // The null root means the template is never attached. It serves only as an offscreen
        // source for the driver marker bitmap.
        mapMarkerDriver = inflater.inflate(R.layout.map_marker_driver, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");


        try {

            // The container is found in the activity's view tree, not in this fragment's own view,
            // so the activity layout must already contain mapLinearLayout at this point.
            linearLayout = (LinearLayout) getActivity().findViewById(R.id.mapLinearLayout);

            // The MapView is created in code, so this fragment must forward onCreate, onResume,
            // onPause, onLowMemory, onDestroy and onSaveInstanceState to it.
            mapView = new MapView(getActivity());

            linearLayout.addView(mapView);

            mapView.onCreate(savedInstanceState);

            // onMapReady is called later, and only then does mMap become non-null.
            mapView.getMapAsync(this);

            // Runs after the map view is laid out and then removes itself, so the marker bitmap is
            // built at most once per listener.
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    Log.i(TAG, "globalLayoutListener onGlobalLayout");
                    isMapLayedOut = true;

                    // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older
                    // devices use the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        Log.d(TAG, "mapView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener)");
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // The order matters. The bitmap, canvas and measure specs must exist before
                    // the layout is drawn into them, and the logo loaded next is drawn over that
                    // layout image.
                    initDriverMarkerBitmap();
                    drawDriverMarkerCanvas();
                    loadDriverBitmap();
                }
            };

            mapView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);


            // Marks a successful map setup by resetting MAP_FAILED to false. commit() writes
            // synchronously.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("MAP_FAILED", false);
            editor.commit();
        } catch (Throwable t) {
            Log.e(TAG, "error mapView onCreate. saving to prefs to try later", t);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("MAP_FAILED", true);
            editor.commit();

        }

    }


    @SuppressWarnings("SynchronizeOnNonFinalField")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        // The loaded callback fires once the map has finished rendering, which is when the camera
        // is first moved.
        mMap = googleMap;
        mMap.setOnMapLoadedCallback(this);
        mapView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded");

        // MAP_LOADED is set to true here and back to false in onDestroyView.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("MAP_LOADED", true);
        editor.commit();

        // If the manager has no last location, moveCameraToMyLocation finds nothing and the camera
        // stays where it is.
        moveCameraToMyLocation(LocationGoogleApiClientManager.getInstance().getLastLocation());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "onStart");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // If onActivityCreated failed before creating mapView, this call throws. The catch records
        // MAP_FAILED instead of crashing the fragment.
        try {
            mapView.onResume();
        } catch (Throwable t) {
            Log.e(TAG, "error mapView onResume. saving to prefs to try later", t);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("MAP_FAILED", true);
            editor.commit();

        }


        LocationGoogleApiClientManager.getInstance().requestConnection();

        // registerSticky delivers the most recent sticky events at once, for example the last
        // DriverToADirectionsEvent, so routes are redrawn after a resume. The check stops a second
        // registration, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if (mapView != null) {
            mapView.onPause();
        }
        // Matches the registration in onResume, so no events are handled while the fragment is
        // paused.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView");

        // The layout listener may still be registered if the map view was never laid out. Removing
        // it here keeps it from running after the view is destroyed.
        if (mapView != null) {
            if (globalLayoutListener != null) {

                //noinspection deprecation
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    //noinspection deprecation
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                } else {
                    Log.d(TAG, "mapView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener)");
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // Nulled so the removal is not attempted again.
                globalLayoutListener = null;
            }
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("MAP_LOADED", false);
        editor.commit();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "onLowMemory");
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Replaces both markers with new ones at the ride's pickup and dropoff coordinates. It does
     * nothing before the map is ready, and activeRide and its pickup and dropoff must be non-null.
     */
    public void drawMapABMarkers(Ride activeRide) {
        if (mMap != null) {
            if (markerA != null) {
                markerA.remove();
            }
            if (markerB != null) {
                markerB.remove();
            }


            markerA = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(activeRide.getPickup().getLat(), activeRide.getPickup().getLng()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_a)));

            markerB = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(activeRide.getDropoff().getLat(), activeRide.getDropoff().getLng()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b)));
        }
    }

    /**
     * Replaces the driver-to-A line with a new theme_dark_gray polyline 12 pixels wide. Null
     * points or no map leave the current line in place.
     */
    private void drawDottedGrayPolyLine(List<LatLng> latLngs) {
        if (latLngs == null || mMap == null) {
            return;
        }
        if (polyLineDottedGray != null) {
            polyLineDottedGray.remove();
        }
        PolylineOptions rectOptions = new PolylineOptions().addAll(latLngs).color(getResources().getColor(R.color.theme_dark_gray)).width(12);

        polyLineDottedGray = mMap.addPolyline(rectOptions);
    }

    /**
     * Replaces the route line, used for both the A-to-B and the driver-to-B routes, with a
     * map_route_line colored polyline 12 pixels wide. Null points or no map leave the current line
     * in place.
     */
    private void drawSolidBluePolyLine(List<LatLng> latLngs) {
        if (latLngs == null || mMap == null) {
            return;
        }

        if (polyLineSolidBlue != null) {
            polyLineSolidBlue.remove();
        }
        PolylineOptions rectOptions = new PolylineOptions().addAll(latLngs).color(getResources().getColor(R.color.map_route_line)).width(12);

        polyLineSolidBlue = mMap.addPolyline(rectOptions);
    }

    /// draw the driver marker in Canvas

    void initDriverMarkerBitmap() {
        // The bitmap is built only once, so later layouts and logo loads draw into the same
        // bitmap.
        if (bitmapDriverMarker == null) {
            final int WIDTH_DRIVER_LOGO_DP = 46;
            final int HEIGHT_DRIVER_LOGO_DP = WIDTH_DRIVER_LOGO_DP;
            final int HEIGHT_FULL_DP = 73;

            // Dp values are turned into pixels with rounding. At density 1.5: width =
            // (int)(46*1.5+0.5) = 69 and full height = (int)(73*1.5+0.5) = 110. At density 2.0
            // they are 92 and 146.
            float density = getResources().getDisplayMetrics().density;
            // Convert the dps to pixels, based on density scale
            widthDriverBitmap = (int) (WIDTH_DRIVER_LOGO_DP * density + 0.5f);
            heightFullBitMap = (int) (HEIGHT_FULL_DP * density + 0.5f);
            heightDriverBitMap = (int) (HEIGHT_DRIVER_LOGO_DP * density + 0.5f);

            // The bitmap is as wide as the logo and as tall as the full marker. The logo later
            // covers the top square, and only the inflated layout shows in the remaining 27 dp
            // below it.
            bitmapDriverMarker = Bitmap.createBitmap(widthDriverBitmap, heightFullBitMap, Bitmap.Config.ARGB_8888);
            // EXACTLY specs force the inflated layout to exactly the bitmap's size when it is
            // measured in drawDriverMarkerCanvas.
            measuredWidthDriverMarkerBitmap = View.MeasureSpec.makeMeasureSpec(widthDriverBitmap, View.MeasureSpec.EXACTLY);
            measuredHeightDriverMarkerBitmap = View.MeasureSpec.makeMeasureSpec(heightFullBitMap, View.MeasureSpec.EXACTLY);

            // The canvas draws straight into bitmapDriverMarker, so later draws change the image
            // used for new driver marker icons.
            canvasDriverBitmap = new Canvas(bitmapDriverMarker);
        }
    }

    public void loadDriverBitmap() {
        // The preference defaults to 0 when no driver id is stored.
        Long driverId = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("auth_record_driver_id", 0L);
        // Restarts MainActivity with the sign-out action. The method then goes on, but the
        // driverId > 0 check below skips the logo load.
        if (driverId == 0L) {
            // this should never happen, but just in case, we'll handle it gracefully
            Crashlytics.logException(new IllegalStateException("driverId == 0L MapMainFragment.loadDriverBitmap"));

            // just sign out and punt
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            final ComponentName cn = intent.getComponent();
            // makeRestartActivityTask builds an intent that starts MainActivity as the root of a
            // cleared task. The sign-out menu string is the action, and the stored auth origin
            // name is passed along as an extra.
            final Intent mainIntent = Intent.makeRestartActivityTask(cn);
            mainIntent.setAction(getString(R.string.menu_sign_out));
            mainIntent.putExtra("auth_origin_name", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("auth_origin_name", null));
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        }
        String logoUrlSmall = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("auth_record_logo_url_small", null);

        // The logo is fetched only for a positive driver id and a non-empty URL. Otherwise the
        // marker keeps the layout-only image.
        if (driverId > 0 && !TextUtils.isEmpty(logoUrlSmall)) {


            // The target is kept in a field because Picasso holds targets only weakly. A target
            // held only locally could be collected before its callback runs.
            targetDriverLogo = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(TAG, "Picasso onBitmapLoaded");
                    // Draws the logo over the layout image already in the canvas and redraws the
                    // marker.
                    drawDriverLogoBitmapCanvas(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // On failure the marker keeps the layout-only image.
                    Log.e(TAG, "Picasso onBitmapFailed");

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    System.out.println();
                }

            };

            Log.d(TAG, String.format("Picasso calling with load for driver logo %s", logoUrlSmall));
            // Resizing to the logo square and center-cropping makes the image fill exactly the top
            // widthDriverBitmap × heightDriverBitMap area of the marker bitmap.
            Picasso.with(getActivity()).load(logoUrlSmall).resize(widthDriverBitmap, heightDriverBitMap).centerCrop().
                    into(targetDriverLogo);
        }

    }

    /**
     * On the main looper, this loads asynchronously through Picasso's own into(). On any other
     * thread, requestCreator.get() blocks that thread until the bitmap is loaded, and the bitmap
     * and success callback are applied on that same thread. An IOException is reported through
     * callback.onError when a callback is given.
     */
    public static void into(RequestCreator requestCreator, ImageView imageView, Callback callback) {
        boolean callerIsUIThread = Looper.myLooper() == Looper.getMainLooper();
        if (callerIsUIThread) {
            requestCreator.into(imageView, callback);
        } else {
            try {
                Bitmap bitmap = requestCreator.get();
                imageView.setImageBitmap(bitmap);
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (IOException e) {
                if (callback != null) {
                    callback.onError();
                }
            }
        }
    }

    /**
     * Strong reference to the Picasso target assigned in loadDriverBitmap.
     */
    Target targetDriverLogo;

    /**
     * Must run after initDriverMarkerBitmap, since it uses its measure specs and canvas. Measure
     * and layout must come before draw, or the view would draw with zero size.
     */
    void drawDriverMarkerCanvas() {


        mapMarkerDriver.measure(measuredWidthDriverMarkerBitmap, measuredHeightDriverMarkerBitmap);
        mapMarkerDriver.layout(0, 0, mapMarkerDriver.getMeasuredWidth(), mapMarkerDriver.getMeasuredHeight());

        mapMarkerDriver.draw(canvasDriverBitmap);


    }


    /**
     * Draws the logo at the top-left of the marker bitmap. The driver marker is then redrawn at
     * the last known location, if there is one, so the map shows the updated image.
     */
    void drawDriverLogoBitmapCanvas(final Bitmap bitmap) {
        Log.d(TAG, "drawDriverLogoBitmapCanvas");
        if (bitmap != null && canvasDriverBitmap != null) {
            canvasDriverBitmap.drawBitmap(bitmap, 0, 0, null);

            Location lastLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
            if (lastLocation != null) {
                drawDriverMarkerMap(lastLocation);
            }
        }
    }

    /**
     * The location must be non-null. This runs on the UI thread, from the posted LocationEvent
     * runnable or from the Picasso callback.
     */
    void drawDriverMarkerMap(Location driverLastLocation) {
        Log.d(TAG, "drawDriverMarkerMap start");
        if (mMap != null && bitmapDriverMarker != null) {
            if (driverMarker != null) {
                driverMarker.remove();
            }

            Log.d(TAG, "drawDriverMarkerMap addMarker driverMarker");
            driverMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(driverLastLocation.getLatitude(), driverLastLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapDriverMarker)));
        }
    }


    /**
     * Removes the A/B markers and both route lines and nulls them, but leaves the driver marker on
     * the map.
     */
    public void clearMapMarkers() {
        Log.d(TAG, "clearMapMarkers");
        if (markerA != null) {
            markerA.remove();
            markerA = null;
        }

        if (markerB != null) {
            markerB.remove();
            markerB = null;
        }

        if (polyLineDottedGray != null) {
            polyLineDottedGray.remove();
            polyLineDottedGray = null;

        }

        if (polyLineSolidBlue != null) {
            polyLineSolidBlue.remove();
            polyLineSolidBlue = null;
        }
    }

    /**
     * The map view is removed from mapLinearLayout whatever visibility value is passed.
     */
    public void setMapViewVisibility(int visibility) {
        if (linearLayout != null && mapView != null) {
            mapView.setVisibility(visibility);
            linearLayout.removeView(mapView);
        }
    }

    /**
     * Recognizes the actions "Location", "AToB", "A" and "B". Any other action is only stored.
     */
    public void onFABActionClick(String action, Ride ride) {

        // The action is stored before the switch, so every call, even one with an unknown action,
        // changes whether later location updates move the camera.
        this.stateMapCameraButtons = action;

        switch (action) {
            case "Location":
                moveCameraToMyLocation(LocationGoogleApiClientManager.getInstance().getLastLocation());
                break;

            case "AToB":

                Location lastLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();

                // do something based on the pob state

                // if the customer is already in the car, build new bounds from current location to B.
                if (ride != null
                        && ride.getStatusOngoingStage() != null
                        && lastLocation != null
                        // customer ride status
                        && (ride.getStatusOngoingStage().equals("pob") || ride.getStatusOngoingStage().equals("pickup"))
                        ) {
                    Location dropoffLocation = new Location("dropoffLocation");
                    Dropoff dropoff = ride.getDropoff();
                    dropoffLocation.setLatitude(dropoff.getLat());
                    dropoffLocation.setLongitude(dropoff.getLng());


                    // Fits the bounds around the driver's last location and the dropoff with no
                    // padding. The manager's last location is also passed as the first argument.
                    LatLngBounds latLngBounds = MapHelper.calculateMapFitBounds(LocationGoogleApiClientManager.getInstance().getLastLocation(), Arrays.asList(lastLocation, dropoffLocation));

                    if (mMap != null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                    }
                } else {
                    // if a pickup has not yet occurred, we want to fit the route from the pickup (A) to the dropoff (B)
                    // just re-send the last DriverToADirectionsEvent
                    // this will recenter on the A to B route
                    DriverToADirectionsEvent driverToADirectionsEvent = EventBus.getDefault().getStickyEvent(DriverToADirectionsEvent.class);
                    if (driverToADirectionsEvent != null) {
                        driverToADirectionsEvent.setMoveCamera(true);
                        onEventBackgroundThread(driverToADirectionsEvent);
                    }
                }
                break;

            case "A":
                // Centers on the pickup at zoom level 15. The "B" case does the same for the
                // dropoff.
                if (mMap != null && ride != null && ride.getPickup() != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ride.getPickup().getLat(), ride.getPickup().getLng()), 15));
                }
                break;

            case "B":
                if (mMap != null && ride != null && ride.getDropoff() != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ride.getDropoff().getLat(), ride.getDropoff().getLng()), 15));
                }
                break;
            default:
                break;
        }

    }

    /**
     * A null argument falls back to the manager's last location. If both are null, the camera does
     * not move.
     */
    private void moveCameraToMyLocation(Location location) {
        Location targetLocation = null;

        if (location != null) {
            targetLocation = location;
        } else {
            targetLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
        }

        if (targetLocation != null && mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(targetLocation.getLatitude(), targetLocation.getLongitude()), 15));

        }
    }

    // events

    public void onEventBackgroundThread(final DriverToADirectionsEvent event) {
        // EventBus calls onEventBackgroundThread methods off the main thread. Decoding is done
        // here, and only the drawing is posted to the UI thread.
        List<LatLng> latLngsStaticAToB = null;
        String polylineStaticAToB = event.getOverviewPolylinePointsStaticAToB();
        if (polylineStaticAToB != null) {
            latLngsStaticAToB = PolyUtil.decode(polylineStaticAToB);
        }

        List<LatLng> latLngsDynamicDriverToA = null;
        String polylineDynamicDriverToA = event.getOverviewPolylinePointsDynamicDriverToA();
        if (polylineDynamicDriverToA != null) {
            latLngsDynamicDriverToA = PolyUtil.decode(polylineDynamicDriverToA);
        }

        final List<LatLng> finalLatLngsStaticAToB = latLngsStaticAToB;
        final List<LatLng> finalLatLngsDynamicDriverToA = latLngsDynamicDriverToA;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The A-to-B line is redrawn only when a camera move is requested. The driver-to-A
                // line is redrawn whenever it is present.
                if (finalLatLngsStaticAToB != null && event.shouldMoveCamera()) {
                    drawSolidBluePolyLine(finalLatLngsStaticAToB);
                }

                if (finalLatLngsDynamicDriverToA != null) {
                    drawDottedGrayPolyLine(finalLatLngsDynamicDriverToA);
                }

                if (event.shouldMoveCamera()) {
                    try {
                        // Fits pickup and dropoff with 50-pixel padding. Throwable is caught
                        // because newLatLngBounds can throw if the map has not been laid out yet,
                        // and errors are logged and reported to Crashlytics.
                        LatLngBounds latLngBounds = MapHelper.calculateMapFitBounds(LocationGoogleApiClientManager.getInstance().getLastLocation(), Arrays.asList(event.getPickupLocation(), event.getDropoffLocation()));
                        if (mMap != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "error", t);
                        Crashlytics.logException(t);
                    }
                }
            }
        });
    }

    /**
     * A null polyline string gives a null list, and drawSolidBluePolyLine then returns without
     * changes, so the previous blue line stays.
     */
    public void onEventBackgroundThread(final DriverToBDirectionsEvent event) {
        List<LatLng> latLngsDynamicDriverToB = null;
        String polylineDynamicDriverToB = event.getOverviewPolylinePointsStaticDriverToB();
        if (polylineDynamicDriverToB != null) {
            latLngsDynamicDriverToB = PolyUtil.decode(polylineDynamicDriverToB);
        }

        final List<LatLng> finalLatLngsDynamicDriverToB = latLngsDynamicDriverToB;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawSolidBluePolyLine(finalLatLngsDynamicDriverToB);
            }
        });

    }

    /**
     * Events are handled only while isMapLayedOut is true. The active-ride flag is read on the
     * background thread before the drawing is posted.
     */
    public void onEventBackgroundThread(final LocationEvent event) {
        if (isMapLayedOut) {

            final boolean onActiveRide = App.INSTANCE.onActiveRide();


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The driver marker is replaced on every location event, whatever the camera
                    // mode.
                    drawDriverMarkerMap(event.getLocation());

                    if (onActiveRide) {
                        // on an active ride, only follow the driver when the my-location camera mode is selected
                        if (stateMapCameraButtons.equals("Location")) {
                            moveCameraToMyLocation(event.getLocation());
                        }

                    } else {
                        // always move the map as location updated when not on an active ride
                        moveCameraToMyLocation(event.getLocation());
                    }


                }
            });
        }
    }


}
