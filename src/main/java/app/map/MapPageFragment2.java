/*
 * Shows one spot of the guide on a Google map and lets the user page through GuideConfig's
 * activeSpots, with optional extra pins from the spot groups and an optional camera fit that takes
 * in the user's location. onCreateView wires the buttons, restores the two toggles from shared
 * preferences and requests the map asynchronously; onMapReady then places the current item, the
 * pins and the location marker and picks the camera mode. Paging runs from the click listener into
 * showPage, which clamps pageIndex, clears the map and rebuilds the same markers and bounds.
 * boundsBuilder, markers and googleMap are shared by these paths, and googleMap is assigned only
 * in onMapReady.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;

import app.download.LocationHelper;
import app.download.PageDownloader;
import app.guide.data.BitmapCallback;
import app.guide.data.GuideConfig;
import app.guide.data.MapItem;
import app.guide.data.PinData;
import app.guide.data.SpotData;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MapPageFragment2 extends Fragment {

    /**
     * Handles the five overlay buttons by view id. The pins and reach buttons use their selected
     * state as an on/off flag, apply it to the map at once and save it under AppUiHelper.pin and
     * AppUiHelper.reach in the app-name preferences, the same keys NearbyMapFragment reads, so the
     * choice carries between both map screens.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
        public void onClick(View view) {
        	
        	int id = view.getId();
            switch (id) {
            case R.id.popout_close:
            	getActivity().finish();
                break;
          	case R.id.popout_prev:
          		// The index may step past either end here; showPage clamps it back, so Prev on
          		// page 0 gives -1, then 0 again with a toast.
          		--pageIndex;
          		showPage();
          		break;
          	case R.id.popout_next:
          		++pageIndex;
          		showPage();
          		break;
          	case R.id.popout_pins: {
          		boolean selected = !markersButton.isSelected();
          		markersButton.setSelected( selected );
          		refreshMarkers();
          		prefs.edit()
		   		    .putBoolean(AppUiHelper.pin, selected)
				    .apply();
          	}
          	break;
          	case R.id.popout_reach: {
          		boolean selected = !locateButton.isSelected();
          		locateButton.setSelected( selected );
          		if( selected ){
          			// Selecting animates to a frame holding the current item and, when known, the
          			// user location; deselecting jumps back to the close view of the current item.
          			zoomToBounds();
          		} else {
          			moveToPage();
  				}
          		refreshMarkers();
          		prefs.edit()
		   		    .putBoolean(AppUiHelper.reach, selected)
				    .apply();
          	}
            }
        }
    };

    public static MapPageFragment2 newInstance(){
        return new MapPageFragment2();
    }

    /**
     * Adds one marker with the given icon and returns it. Passing true also grows boundsBuilder so
     * the position counts in the next zoomToBounds; pins from refreshMarkers pass false and never
     * widen the frame. Only refreshMarkers puts returned markers into markers, so the current-item
     * marker is never removed by a pin refresh.
     */
    public Marker addMarker( MapItem item, Bitmap bitmap, boolean addToBoundsBuilder ) {
    	MarkerOptions opt = new MarkerOptions();
    	opt.position( item.position )
    		.title( item.name )
    		.snippet( "" ) 
    		.icon( BitmapDescriptorFactory.fromBitmap( bitmap ) );
    	if( addToBoundsBuilder ){
    		boundsBuilder.include( item.position );
    	}
    	return googleMap.addMarker( opt );
    }
    
    /**
     * Animates to fit everything included in boundsBuilder with 200 px padding. build() throws on
     * an empty builder; showPage and onMapReady both include the current item before calling this.
     */
    public void zoomToBounds() {
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200);
        googleMap.animateCamera(cu);
    }

    public void moveToPage(){
		// Centres on the current item at zoom 17 without animation, unlike the animated
		// zoomToBounds.
		cameraPosition = new CameraPosition.Builder().target(currentItem.position).zoom(17).build();
		googleMap.moveCamera( CameraUpdateFactory.newCameraPosition(cameraPosition) );
    }

    /**
     * Rebuilds the optional pins from every SpotGroup when the pins button is selected, and takes
     * them down when it is not. A pin whose "<subtitle>.png" exists in the cache directory gets
     * that image once it loads asynchronously; any other pin gets the placeholder at once.
     */
    public void refreshMarkers(){
    	
    	if( markersButton.isSelected() ){
    		// Pins already shown are removed first, so a refresh never stacks them.
    		for( Object marker : markers ) ((Marker) marker).remove();
    		// A new set, so images still loading for the old one or an old page are not added.
    		markers = new HashSet();
    		// Captured so each image callback can tell whether a later refresh has replaced the
    		// set it belongs to.
    		final Set shown = markers;
	    	for( Object cat : pageData.spotGroups ){
	    		for( PinData spot : (List<PinData>) ((SpotGroup) cat).spots ){
					final File imageFile = cacheDir.fileFor( spot.subtitle + ".png" );
					if( imageFile.exists() ){
						final PinData item = spot;
						AppUiHelper.loadBitmap(getContext(), imageFile.getAbsolutePath(), new BitmapCallback() {

							@Override
							public void onBitmap(Bitmap bitmap) {
								// Scaled to 45 by 80 pixels, the same size as the placeholder.
								Bitmap scaled = Bitmap.createScaledBitmap( bitmap, markerWidth, markerHeight, false);
								// markers is reassigned by every refresh and when pins are
								// switched off, so an image that finishes after that is dropped
								// instead of adding a marker nobody tracks.
								if( shown != markers ) return;
								Marker marker = addMarker( item, scaled, false );
								markers.add( marker );
							}
						});
					} else {
			    		Marker marker = addMarker( spot, placeholderBitmap, false );
			    		markers.add( marker );
			    	}
	    		}
			}
    	} else if( !markers.isEmpty() ) {
    		Iterator<Marker> it = markers.iterator();
    		while( it.hasNext() ){
    			Marker marker = it.next();
    			marker.remove();
    		}
    		markers = new HashSet();
    	}
    }

    /**
     * Index into activeSpots; showPage copies it to ListDataPage.itemIndex and onCreateView reads
     * it back from there.
     */
    int pageIndex = 0;
    private GuideConfig pageData;
    private SpotData currentItem;

    private SharedPreferences prefs;

    private MapView mapView;
    private GoogleMap googleMap;

    /**
     * Replaced for each page and when the map is ready; it holds the current item and, when known,
     * the user location.
     */
    LatLngBounds.Builder boundsBuilder;
    private LocationHelper locationStore;

    private PageDownloader cacheDir;
    
    private ImageView closeButton;
    private ImageView markersButton;
    private ImageView locateButton;
    private ImageView prevButton;
    private ImageView nextButton;
    
    private TextView titleText;
    
    private ToggleButton satelliteToggle;
    
    private Bitmap placeholderBitmap;
    /**
     * Marker icon size in pixels, 45 wide by 80 high, used for the placeholder and the cached pin
     * images.
     */
    private final int markerHeight = 80;
    private final int markerWidth = 45;
    
    /**
     * Holds only the optional spot-group pins added by refreshMarkers.
     */
    private Set markers = new HashSet();

    private CameraPosition cameraPosition;
    
    /**
     * Shows the page at pageIndex. Each click moves the index by one, so stepping back by one is
     * enough to clamp it: with 5 active spots, Next on index 4 gives 5, which becomes 4 again with
     * the dialog_final toast, and the same spot is redrawn.
     */
    public void showPage(){
        if (pageIndex < 0) {
            // Clamp to the first item.
            pageIndex = pageIndex + 1;
            Toast.makeText( getActivity(), getString( R.string.dialog_end), Toast.LENGTH_SHORT)
                 .show();
        } else if (pageIndex >= pageData.activeSpots.size()) {
            pageIndex = pageIndex - 1;
            Toast.makeText( getActivity(), getString( R.string.dialog_final), Toast.LENGTH_SHORT)
            	 .show();
        }
        
        // After the clamp the index is in range whenever activeSpots is not empty.
        currentItem = pageData.activeSpots.get( pageIndex );
        
            if( pageIndex >= 0 && pageIndex < pageData.activeSpots.size()  ){
            	
            	// Remove markers from previous page.
            	googleMap.clear();
            	
            	// Put current item onto map.
            	boundsBuilder = new LatLngBounds.Builder();
                // Keeps the activity's shared index in step, so a fragment created later starts on
                // this page.
                ListDataPage.itemIndex = pageIndex;
            	titleText.setText( currentItem.name );
            	((ListDataPage) getActivity()).refreshFavoriteIcon();
            	addMarker( currentItem, placeholderBitmap, true );
     
            	// Include user location in bounds.
                if (locationStore.hasLocation()){
                	// googleMap.clear() above removed the location marker too, so it is added
                	// again here.
                	googleMap.addMarker(locationStore.getLocationMarker());
                	boundsBuilder.include(locationStore.getLocationMarker().getPosition());
            	}
                
                if( locateButton.isSelected() ){
                	zoomToBounds();
                } else {
					moveToPage();
				}
                
                // Runs after the clear so the pins come back on the new page when the pins button
                // is on.
                refreshMarkers();
            }
        ListDataPage.hasPanorama(MapPageFragment2.this
			    .getActivity());
    }

	@SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		
    	// Gives the cache directory where refreshMarkers looks for pin images.
    	cacheDir = new PageDownloader( getContext(), getString( R.string.cache_path ) );
    	
        prefs = getActivity().getApplicationContext().getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
        
        pageData = GuideConfig.getInstance();
        
        // Built once and reused for the current item and for every pin without a cached image.
        placeholderBitmap 
    			= Bitmap.createScaledBitmap(
				((BitmapDrawable) getActivity().getResources()
					.getDrawable( R.mipmap.whiteleaf25x40 )).getBitmap(), markerWidth, markerHeight, false );
       
        View rootView = inflater.inflate( R.layout.fragment_map_page, container, false);


        locationStore = new LocationHelper( getActivity() );
        

        // Starts on the page the activity last stored in its shared index.
        pageIndex = ListDataPage.itemIndex;
        currentItem = GuideConfig.getInstance().activeSpots.get(pageIndex);
        
        // The title view lives in the activity's layout, not in rootView.
        titleText = (TextView) getActivity().findViewById(R.id.title);
        
        mapView = (MapView) rootView.findViewById(R.id.map_view);

        closeButton = (ImageView) rootView.findViewById( R.id.popout_close );
        prevButton = (ImageView) rootView.findViewById( R.id.popout_prev );
        nextButton = (ImageView) rootView.findViewById( R.id.popout_next );
        markersButton = (ImageView) rootView.findViewById( R.id.popout_pins );
        locateButton = (ImageView) rootView.findViewById( R.id.popout_reach );

        closeButton.setBackgroundResource( R.drawable.popout_close );
        prevButton.setBackgroundResource( R.drawable.popout_prev );
        nextButton.setBackgroundResource( R.drawable.popout_next );
        markersButton.setBackgroundResource( R.drawable.popout_pins );
        locateButton.setBackgroundResource( R.drawable.popout_reach );
        
        locateButton.setScaleType( ScaleType.FIT_XY );
        closeButton.setScaleType( ScaleType.FIT_XY );
        prevButton.setScaleType( ScaleType.FIT_XY );
        nextButton.setScaleType( ScaleType.FIT_XY );
        markersButton.setScaleType( ScaleType.FIT_XY );
        
        closeButton.setOnClickListener( clickListener );
        prevButton.setOnClickListener( clickListener );
        nextButton.setOnClickListener( clickListener );
        markersButton.setOnClickListener( clickListener );
        locateButton.setOnClickListener( clickListener );

        // Restored before the map is ready, so onMapReady already uses the saved pin and camera
        // choices.
        markersButton.setSelected( prefs.getBoolean(AppUiHelper.pin, false ) );
        locateButton.setSelected( prefs.getBoolean(AppUiHelper.reach, false ) );
        
        satelliteToggle = (ToggleButton) rootView.findViewById(R.id.map_toggle_satellite);

		satelliteToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checked selects the normal map, unchecked the hybrid one; the listener uses
				// googleMap, which is set only in onMapReady, and onMapReady sets the toggle to
				// unchecked at the end.
				if (isChecked)
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				else
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		});
		
        // MapView needs the fragment's lifecycle calls forwarded; onResume is called here as well
        // so the map starts drawing right away.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

            	googleMap = map;
            	// A fresh builder, so the first frame contains only what onMapReady includes
            	// below.
            	boundsBuilder = new LatLngBounds.Builder();
 
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                
                // Included in the bounds so zoomToBounds always has at least this point.
                addMarker( currentItem, placeholderBitmap, true );
     
            	refreshMarkers();
            	
                if (locationStore.hasLocation()){
                	googleMap.addMarker(locationStore.getLocationMarker());
                	boundsBuilder.include(locationStore.getLocationMarker().getPosition());
                }
                
                if( locateButton.isSelected() ){
                	zoomToBounds();
                } else {
					moveToPage();
				}

				satelliteToggle.setChecked(false);
            }
        });
        
        
        return rootView;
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
        // Stops the location helper and drops it; onResume creates a new one.
        if (locationStore != null) {
            locationStore.stop();
            locationStore = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Null after onPause, so a fresh helper is made on each return.
        if (locationStore == null) {
            locationStore = new LocationHelper( getActivity() );
        }
    }
}
