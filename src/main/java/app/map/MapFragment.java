/*
 * Shows a Google Map for the guide button named by the "key" argument and places a marker at that
 * button's position. onCreateView wires the buttons, restores two toggle states from shared
 * preferences, forwards lifecycle calls to the MapView and asks for the map asynchronously. Once
 * the map is ready, onMapReady adds the item marker and builds camera bounds from it and the
 * device location. It then either fits those bounds or centres on the item, and draws the pin
 * markers. The favorite toggle shows or hides one marker per spot in every group; the other toggle
 * switches the camera between fitting the bounds and centring on the item. Every method that
 * touches the map returns early until map has been set.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.R;

import app.download.LocationHelper;
import app.download.PageDownloader;
import app.guide.data.BitmapCallback;
import app.guide.data.ButtonData;
import app.guide.data.GuideConfig;
import app.guide.data.MapItem;
import app.guide.data.PinData;
import app.guide.data.SpotGroup;
import app.util.AppUiHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also acts as its markers' info-window listener: a click hands the marker position to whatever
 * app handles geo URIs.
 */
public class MapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener {

    /**
     * Raw set of the Marker objects shown for pins. It is replaced rather than cleared, so pending
     * thumbnail callbacks can detect a stale set by identity. The item's own marker is never put
     * in it.
     */
    private Set markers = new HashSet();
    private GoogleMap map;
    private CameraPosition cameraPosition;
    private ToggleButton mapTypeToggle;
    /**
     * Created in onMapReady and fed only the item position and device location; pin markers pass
     * zoom false and stay out of it.
     */
    LatLngBounds.Builder boundsBuilder;
    SharedPreferences prefs;
    /**
     * Icon for the item marker and for any pin whose thumbnail file has not been downloaded.
     */
    private Bitmap placeholderBitmap;

    private ImageView backButton;
    private ImageView leftLinkButton;
    private ImageView rightLinkButton;
    private ImageView favoriteButton;
    private ImageView mapToggleButton;

    private LocationHelper locationHelper;
    ButtonData item;
    GuideConfig dataRepository = GuideConfig.getInstance();

    /**
     * Every marker icon is scaled to 45 by 80 pixels regardless of the source aspect ratio.
     */
    private final int thumbWidth = 45;
    private final int thumbHeight = 80;

    private PageDownloader fileStore;
    private MapView mapView;
    private Bundle arguments;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        LatLng latLong = marker.getPosition();
        // For example, latitude 48.1 and longitude 11.5 give "geo:48.1,11.5?z=14", a map intent at
        // zoom level 14.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLong.latitude + "," + latLong.longitude + "?z=14")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_map, container, false);

        // The same preference file as the media screen; here it holds the pin and reach booleans
        // behind the two toggles.
        prefs = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Scaled with filtering off, matching how the downloaded thumbnails are scaled in
        // refreshMarkers.
        placeholderBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.drawing_a)).getBitmap(), thumbWidth, thumbHeight, false);

        locationHelper = new LocationHelper(getActivity());
        // The arguments must carry a "key" entry; toString is called on it below, so it cannot be
        // absent.
        arguments = getArguments();

        mapView = (MapView) vw.findViewById(R.id.mapView);
        backButton = (ImageView) vw.findViewById(R.id.back_button);
        leftLinkButton = (ImageView) vw.findViewById(R.id.left_link_button);
        rightLinkButton = (ImageView) vw.findViewById(R.id.right_link_button);
        favoriteButton = (ImageView) vw.findViewById(R.id.favorite_button);
        mapToggleButton = (ImageView) vw.findViewById(R.id.map_toggle_button);

        backButton.setBackgroundResource(R.drawable.back_button_selector);
        leftLinkButton.setBackgroundResource(R.drawable.textbox_selector);
        rightLinkButton.setBackgroundResource(R.drawable.button_blue_selector);
        favoriteButton.setBackgroundResource(R.drawable.favorite_button_selector);
        mapToggleButton.setBackgroundResource(R.drawable.map_toggle_selector);

        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        leftLinkButton.setScaleType(ImageView.ScaleType.FIT_XY);
        rightLinkButton.setScaleType(ImageView.ScaleType.FIT_XY);
        favoriteButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mapToggleButton.setScaleType(ImageView.ScaleType.FIT_XY);

        backButton.setOnClickListener(buttonListener);
        leftLinkButton.setOnClickListener(buttonListener);
        rightLinkButton.setOnClickListener(buttonListener);
        favoriteButton.setOnClickListener(buttonListener);
        mapToggleButton.setOnClickListener(buttonListener);

        // onMapReady, moveToCenter, openUrl and loadBanners all read this item without a null
        // check.
        item = GuideConfig.getInstance().findButton(arguments.get("key").toString());

        mapTypeToggle = (ToggleButton) vw.findViewById(R.id.map_type_toggle);

        // Checked means the normal map and unchecked means the hybrid map.
        mapTypeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });

        // The restored selected states are read again in onMapReady and refreshMarkers, which
        // decide camera and pins from them.
        favoriteButton.setSelected(prefs.getBoolean(AppUiHelper.pin, false));
        mapToggleButton.setSelected(prefs.getBoolean(AppUiHelper.reach, false));
        // MapView needs its host's lifecycle calls forwarded; onResume is also forwarded from this
        // fragment's onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // Initialises the Maps library so that BitmapDescriptorFactory can build marker icons;
            // a failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gmap) {
                // From here on, zoomToBounds, moveToCenter and refreshMarkers stop returning
                // early.
                map = gmap;
                map.setOnInfoWindowClickListener(MapFragment.this);

                // A fresh builder each time the map becomes ready, so bounds never carry points
                // from an earlier map.
                boundsBuilder = new LatLngBounds.Builder();
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);

                MapItem mapItem = new MapItem();
                mapItem.position = item.position;
                mapItem.id = item.id;
                // The placeholder label "DATA" is replaced by the guide's own name as the marker
                // title.
                mapItem.name = item.label.equals("DATA") ? GuideConfig.getInstance().name : item.label;
                // zoom true puts the item position into the bounds, so boundsBuilder.build()
                // always has at least one point.
                addMarker(mapItem, placeholderBitmap, true);

                // With a location, the bounds span item and device, and the saved reach toggle
                // picks fitting them or centring. Without one, the bounds hold only the item, so
                // the camera always centres.
                if (locationHelper.hasLocation()) {
                    boundsBuilder.include(locationHelper.getLocationMarker().getPosition());
                    map.addMarker(locationHelper.getLocationMarker());
                    if (mapToggleButton.isSelected()) {
                        zoomToBounds();
                    } else {
                        moveToCenter();
                    }

                } else {
                    moveToCenter();
                }

                // Puts the type toggle in its unchecked, hybrid position now that map exists.
                mapTypeToggle.setChecked(false);
                // Applies the restored favorite toggle to the newly ready map.
                refreshMarkers();
            }
        });
        // Downloaded page files: banner images are read from it here, and pin thumbnails in
        // refreshMarkers.
        fileStore = new PageDownloader(getActivity(), getString(R.string.page_path));
        loadBanners();

        return vw;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // The helper is stopped and dropped while paused; onResume builds a new one.
        if (locationHelper != null) {
            locationHelper.stop();
            locationHelper = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreateView the helper from onCreateView is kept; only one
        // dropped by onPause is rebuilt.
        if (locationHelper == null) {
            locationHelper = new LocationHelper(getActivity());
        }
        mapView.onResume();
    }

    /**
     * One listener for all five buttons, told apart by view id. Both toggle cases flip the
     * selection, act on it, then persist it with an asynchronous apply().
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean isSelected = false;
            switch (view.getId()) {
                case R.id.back_button:
                    getActivity().onBackPressed();
                    break;
                case R.id.left_link_button:
                    // Index 0 of the item's labels belongs to the left button and index 1 to the
                    // right.
                    openUrl(0);
                    break;
                case R.id.right_link_button:
                    openUrl(1);
                    break;
                case R.id.favorite_button:
                    // Redraws the pins for the new state and saves it under the pin key, which
                    // onCreateView restores.
                    isSelected = !favoriteButton.isSelected();
                    favoriteButton.setSelected(isSelected);
                    refreshMarkers();
                    prefs.edit().putBoolean(AppUiHelper.pin, isSelected).apply();
                    break;
                case R.id.map_toggle_button:
                    // Moves the camera for the new state, rebuilds the pins and saves the state
                    // under the reach key.
                    isSelected = !mapToggleButton.isSelected();
                    mapToggleButton.setSelected(isSelected);
                    if (isSelected) {
                        zoomToBounds();
                    } else {
                        moveToCenter();
                    }
                    refreshMarkers();
                    prefs.edit().putBoolean(AppUiHelper.reach, isSelected).apply();
                    break;
            }
        }
    };

    /**
     * Does nothing before onMapReady, because boundsBuilder and map are both null before it;
     * onMapReady applies the toggles then.
     */
    public void zoomToBounds() {
        if (map == null) return;
        // The bounds are fitted with 200 pixels of padding on every side, and the move is
        // animated.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200);
        map.animateCamera(cu);
    }

    /**
     * Centres on the item at zoom 12 without animation, unlike zoomToBounds.
     */
    public void moveToCenter() {
        if (map == null) return;
        cameraPosition = new CameraPosition.Builder().target(item.position).zoom(12).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Brings pin markers in line with the favorite toggle. When it is on, the tracked markers are
     * replaced by one marker per spot in every group. When it is off, every tracked marker is
     * removed and an empty set takes its place. Before onMapReady it does nothing.
     */
    public void refreshMarkers() {
        if (map == null) return;
        if (favoriteButton.isSelected()) {
            for (Object marker : markers) ((Marker) marker).remove();
            // A new set, so thumbnails still loading for the old one are not added.
            markers = new HashSet();
            // Captured so each thumbnail callback can check whether its refresh is still the
            // current one.
            final Set shown = markers;
            for (Object spotGroup : dataRepository.spotGroups) {
                for (final PinData pin : (List<PinData>) ((SpotGroup) spotGroup).spots) {
                    // A pin's thumbnail is the downloaded file named after its subtitle, for
                    // example subtitle "x" gives "x.png".
                    File thumbFile = fileStore.fileFor(pin.subtitle + ".png");
                    if (thumbFile.exists()) {
                        AppUiHelper.loadBitmap(this.getContext(), thumbFile.getAbsolutePath(), new BitmapCallback() {
                            @Override
                            public void onBitmap(Bitmap bitmap) {
                                Bitmap resized = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
                                // This is an identity check: a later refresh swaps in a fresh set,
                                // so a late thumbnail for the old one creates no marker at all.
                                if (shown == markers) markers.add(addMarker(pin, resized, false));
                            }
                        });
                    } else {
                        // Without a thumbnail file, the marker is added at once with the
                        // placeholder icon.
                        markers.add(addMarker(pin, placeholderBitmap, false));
                    }
                }
            }
        } else {
            for(Object marker : markers) {
                ((Marker) marker).remove();
            }
            markers = new HashSet();
        }
    }

    /**
     * Builds a titled marker with an empty snippet and the given icon, adds it to the map and
     * returns it for tracking. zoom true also adds its position to boundsBuilder, so it needs
     * onMapReady to have run. It sets this fragment as the info-window listener again on every
     * call.
     */
    public Marker addMarker(MapItem mapItem, Bitmap bitmap, boolean zoom) {
        MarkerOptions marker = new MarkerOptions();
        marker.position(mapItem.position)
                .title(mapItem.name)
                .snippet("")
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        if (zoom) {
            boundsBuilder.include(mapItem.position);
        }
        map.setOnInfoWindowClickListener(this);
        return this.map.addMarker(marker);
    }

    void openUrl(int direction) {
        // Does nothing unless direction indexes an existing, non-empty label. Otherwise that label
        // is loaded as a URL in a full-screen WebView laid over the activity content.
        if (direction < item.labels.size() && item.labels.get(direction).length() > 0) {
            final WebView webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(item.labels.get(direction));
            getActivity().addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Pages 0 and 1 give the left and right banner PNG names. A null result keeps the selector
     * background set in onCreateView.
     */
    void loadBanners() {
        String[] pngNames = item.getPngNames(0);
        if (pngNames != null) {
            leftLinkButton.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
        }

        pngNames = item.getPngNames(1);
        if (pngNames != null) {
            rightLinkButton.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
        }
    }
}
