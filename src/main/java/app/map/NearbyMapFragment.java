/*
 * Shows every spot of the guide on one map as a nearby view, filtered and ordered by distance from
 * the user, with optional extra pins from the spot groups. Four toggles restored from shared
 * preferences decide what refreshMarkers draws: sort keeps the four nearest spots in distance
 * order, radar drops spots farther than 2 km, pins adds the spot-group pins, and reach frames the
 * camera around the user's location. fitBoundsToItems stores each spot's distance from a reference
 * point and frames the map, and refreshMarkers reads those stored distances. Tapping a spot's info
 * window opens ListDataPage on that spot and closes this screen.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;
import com.mellelix.dev3.util.StateTabText;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NearbyMapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener {
    
	/**
	 * Sort, radar and pins flip their selected state, save it and redraw the markers; reach
	 * reframes the camera and saves whether it ended up selected.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
        	
        	int id = view.getId();
            switch (id) {
            case R.id.popout_close:
            	getActivity().finish();
                break;
          	case R.id.popout_reach: {
          		if( locateButton.isSelected() ){
          			// If it's already selected, then clicking again
          			// should deselect and zoom to all pins.
          			locateButton.setSelected( false );
          			// A null reference frames all spots and leaves the stored distances as they
          			// are.
          			fitBoundsToItems(null);
          		// Otherwise, only select it if there
          		// is a location to zoom onto.
          		} else if ( pageData.gpsEnabled
          				&& locationStore.hasLocation() ){
          			locateButton.setSelected( true );
          			// Passing the position recomputes every distance and redraws the markers
          			// through fitBoundsToItems.
          			fitBoundsToItems(locationStore.getLocationMarker().getPosition());
      			} else{
      				fitBoundsToItems(null);
      			}
          		prefs.edit()
          		   .putBoolean(AppUiHelper.reach, locateButton.isSelected() )
				   .apply();
          	}
          	break;
          	case R.id.arpopout_sort: {
          		boolean selected = !sortButton.isSelected();
          		sortButton.setSelected( selected );
          		prefs.edit()
          		     .putBoolean(AppUiHelper.arMax4, selected )
				     .apply();
          		// Sorting uses the distances from the last fitBoundsToItems call that had a
          		// reference.
          		refreshMarkers();
          	}
	          	break;
          	case R.id.arpopout_radar: {
          		boolean selected = !nearbyFilterButton.isSelected();
          		nearbyFilterButton.setSelected( selected );
          		prefs.edit()
          		     .putBoolean(AppUiHelper.arFilter2k, selected )
				     .apply();
          		refreshMarkers();
          	}
          	break;
          	case R.id.popout_pins: {
          		boolean selected = !overlayButton.isSelected();
          		overlayButton.setSelected( selected );
          		prefs.edit()
		   		    .putBoolean(AppUiHelper.pin, selected)
				    .apply();
          		refreshMarkers();
          	}
          	break;
            }
        }
    };
    
    public static NearbyMapFragment newInstance(){
        return new NearbyMapFragment();
    }

    /**
     * Finds the active spot whose position equals the tapped marker's and opens ListDataPage on it
     * with that index, the beacon index this fragment received, and the subpage flag; the lowest
     * matching index wins. A marker whose position matches no entry in activeSpots opens nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

    	LatLng location = marker.getPosition();
    	
    	GuideConfig guide = GuideConfig.getInstance();
    
    	int index = 0;
    	
        for (index = 0; index < guide.activeSpots.size(); index++) {
        	
        	SpotData item = guide.activeSpots.get(index);
        	
            // LatLng.equals compares the coordinates exactly; spot markers are placed at
            // item.position itself, so their positions match.
            if ( item.position.equals( location ) ) {

            	Bundle b = new Bundle();
    	        b.putInt( AppUiHelper.index, index );
    	        b.putInt( AppUiHelper.beacon, selectedIndex );
    		    b.putBoolean( AppUiHelper.subpage, true );
    		    Intent intent = new Intent();
    		    intent.putExtras(b); 
    		    intent.setClass( NearbyMapFragment.this.getActivity(),
    				    ListDataPage.class );
				startActivity( intent );
                // Finishing here means going back from the detail page does not return to this
                // map.
                getActivity().finish();
                return; // Stops searching for the tapped marker.
            }
        }
        if( overlayButton.isSelected() ){
        	for( Object cat : guide.spotGroups ) {
	    		for( PinData spot : (List<PinData>) ((SpotGroup) cat).spots ){
	    			// The comparison result is not used.
	    			spot.position.equals( marker.getPosition() );
	    		}
        	}
        }
    }

    /**
     * The beacon index from the arguments, -1 when absent, handed back unchanged when a spot is
     * opened.
     */
    private int selectedIndex = -1;
    private GoogleMap googleMap;
    LatLngBounds.Builder boundsBuilder;
    
    private PageDownloader cacheDir;

    private SharedPreferences prefs;

    private MapView mapView;
    private LocationHelper locationStore;

    private GuideConfig pageData;
    
    private StateTabText tabText;
    
    private ImageView closeButton;
    private ImageView locateButton;
    private ImageView sortButton;
    private ImageView overlayButton;
    private ImageView nearbyFilterButton;
    
    /**
     * Every marker made by addMarker, both spots and spot-group pins; the location marker is added
     * to the map directly and is not in this list.
     */
    private List markers = new ArrayList();

	private ToggleButton satelliteToggle;
	
    /**
     * Adds the marker to the map and to markers, so the next refreshMarkers removes it.
     */
    public void addMarker(MapItem item, Bitmap bitmap ){
    	
    	MarkerOptions options = new MarkerOptions();
    	options
    		.position( item.position )
    		.title( item.name )
    		.snippet( "" )
    		.icon( BitmapDescriptorFactory.fromBitmap( bitmap ) );
    	markers.add( googleMap.addMarker( options ) );
    }
    
    /**
     * Frames every spot in allSpots, whatever the toggles show, plus reference when it is given. A
     * null reference leaves distance at its previous values. There must be at least one spot or
     * a reference, since LatLngBounds.Builder.build() throws when empty.
     */
    public void fitBoundsToItems( LatLng reference ){
    	
    	boundsBuilder = new LatLngBounds.Builder();
    	
    	// The provider name only labels the Location; its coordinates are set just below, and
    	// without a reference it is never used.
    	Location location = new Location("gps");
    	if( reference != null ){
    		location.setLatitude( reference.latitude);
    		location.setLongitude( reference.longitude );
    	}
    	
        GuideConfig guideData = GuideConfig.getInstance();
        for( SpotData item : guideData.allSpots ){

            boundsBuilder.include( item.position );
            
            if( reference != null ){
            	// distanceTo gives metres, stored as kilometres: 1500 m becomes 1.5, which passes
            	// the 2.0 km filter.
            	item.distance = location.distanceTo( item.location ) / 1000.0f;
            }
        }
        
        if (reference != null) {
            boundsBuilder.include(reference);
            // The sort and 2 km filter read the distances just stored.
            refreshMarkers();
        }

        // 200 px padding around the frame.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200);
        if( googleMap != null ) googleMap.animateCamera( cu );
    }
    
    /**
     * Removes every marker in markers and draws the spots, then the optional pins, from scratch.
     * Returns at once while googleMap is null, since the toggles are read again when the map is
     * ready.
     */
    @SuppressWarnings("deprecation")
	void refreshMarkers(){
		// Before onMapReady there is no map; onMapReady reads the toggles then.
		if( googleMap == null ) return;

    	for( Iterator<Marker> iter = markers.iterator();
    			iter.hasNext(); ) {
    		iter.next().remove();
    	}
    	// A new list, so images still loading for the old one are not added.
    	markers = new ArrayList();
    	// Captured so each image callback can tell whether a later refresh has replaced the list.
    	final List shown = markers;
    	
		// A copy, so sorting never reorders allSpots itself.
		List<SpotData> sortedItems = new ArrayList<SpotData>( pageData.allSpots );
        if( sortButton.isSelected() ){
			// Ascending, nearest first; Collections.sort is stable, so spots at equal distance
			// keep their order from allSpots.
			Collections.sort( sortedItems, new Comparator<SpotData> () {

				public int compareByDistance( SpotData one, SpotData two ) {	
					
					return Double.compare( one.distance, two.distance );
				}
				@Override
				public int compare(SpotData object1, SpotData object2) {
					return compareByDistance( object1, object2 );
				}
			});
        }
		
		// Spot icon, 67 by 120 pixels, rebuilt on each refresh.
		Bitmap microBitmap = Bitmap.createScaledBitmap(
				((BitmapDrawable) getActivity().getResources()
				.getDrawable( R.mipmap.whiteleaf25x40 )).getBitmap(),
					67, 120, false );
		
		for ( SpotData listItem : sortedItems ) {
			
			// With radar and sort both on and distances 0.5, 2.5, 0.8, 3.0, 1.2 km, sorting gives
			// 0.5, 0.8, 1.2, 2.5, 3.0; 2.5 and 3.0 are skipped, leaving three markers.
			if( nearbyFilterButton.isSelected() // Only within 2000m.
				&& listItem.distance > 2.0 ) {
				continue;
			}
			
			addMarker( listItem, microBitmap );	
			// Checked after each add and counting only spot markers, since pins are added later;
			// with sort alone on the distances above, 0.5, 0.8, 1.2 and 2.5 are drawn and the loop
			// stops.
			if( sortButton.isSelected()	// Only the 4 nearest items.
					&& markers.size() >= 4 ){
				break;
			}
		}
		// Spot-group pins are neither filtered by distance nor counted toward the four-marker cap.
		if( overlayButton.isSelected() ){
			for( Object cat : pageData.spotGroups ) {
	    		for( PinData pin : (List<PinData>) ((SpotGroup) cat).spots ){
					final File mapLinkImageFile = cacheDir.fileFor( pin.subtitle + ".png" );
					if ( !mapLinkImageFile.exists() ) {
				    	addMarker( pin, microBitmap );
					} else {
						final PinData item = pin;
						AppUiHelper.loadBitmap(getContext(), mapLinkImageFile.getAbsolutePath(), new BitmapCallback() {
	
							@Override
							public void onBitmap(Bitmap bitmap) {
								
								Bitmap mapLinkBitmap 
								= Bitmap.createScaledBitmap(
										bitmap, 67, 120, false);
						    	
								// Skipped when a later refresh has replaced markers, so a late
								// image does not add an untracked marker.
								if( shown == markers ) addMarker( item, mapLinkBitmap );	
							}
						});
					}
		    	}
			}
	    }
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Kept to hand back in onInfoWindowClick.
        selectedIndex = getArguments().getInt( AppUiHelper.beacon, -1 );
    	
        prefs = getActivity().getApplicationContext().getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
     
    	pageData = GuideConfig.getInstance();
    	
    	cacheDir = new PageDownloader( getContext(), getString( R.string.cache_path ) );
        
        View rootView = inflater.inflate(R.layout.fragment_augmented_map, container, false);
        
    	locationStore = new LocationHelper( getActivity() );
        
        mapView = (MapView) rootView.findViewById(R.id.ar_map_view);
        
        // The tab view lives in the activity's layout and is set to state true here.
        tabText = (StateTabText) getActivity().findViewById(R.id.btn_map_c);
    	tabText.setState(true);
 		
        closeButton = (ImageView) rootView.findViewById( R.id.popout_close );
        nearbyFilterButton = (ImageView) rootView.findViewById( R.id.arpopout_radar );
        sortButton = (ImageView) rootView.findViewById( R.id.arpopout_sort );
        overlayButton = (ImageView) rootView.findViewById( R.id.popout_pins );
        locateButton = (ImageView) rootView.findViewById( R.id.popout_reach );

        closeButton.setBackgroundResource( R.drawable.popout_close );
        nearbyFilterButton.setBackgroundResource( R.drawable.arpopout_radar );
        sortButton.setBackgroundResource( R.drawable.arpopout_sort );
        overlayButton.setBackgroundResource( R.drawable.popout_pins );
        locateButton.setBackgroundResource( R.drawable.popout_reach );
        
        closeButton.setScaleType(
        		ScaleType.FIT_XY);
        overlayButton.setScaleType(
        		ScaleType.FIT_XY);
        locateButton.setScaleType(
        		ScaleType.FIT_XY);
        
        closeButton.setOnClickListener( clickListener );
        nearbyFilterButton.setOnClickListener( clickListener );
        sortButton.setOnClickListener( clickListener );
        overlayButton.setOnClickListener( clickListener );
        locateButton.setOnClickListener( clickListener );

        // Restored before the map is ready, so onMapReady and the first refresh use the saved
        // choices.
        nearbyFilterButton.setSelected( prefs.getBoolean(AppUiHelper.arFilter2k, false ) );
        sortButton.setSelected( prefs.getBoolean(AppUiHelper.arMax4, false ) );
        overlayButton.setSelected( prefs.getBoolean(AppUiHelper.pin, false ) );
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
                // Routes info-window taps to onInfoWindowClick.
                googleMap.setOnInfoWindowClickListener(NearbyMapFragment.this);
                
                // Draws with whatever distances the spots already hold; a reach fit below
                // recomputes them and redraws.
                refreshMarkers();
                
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Without reach, all spots are framed at once.
                if( !locateButton.isSelected() ) {
							fitBoundsToItems(null);
                }

                if (pageData.gpsEnabled
					&& locationStore.hasLocation()) {				
                	// Added directly to the map rather than through addMarker, so refreshMarkers
                	// never removes it.
                	googleMap.addMarker(locationStore.getLocationMarker());
                	if( locateButton.isSelected() ){
						// With reach on, the frame takes in the user location and the distances
						// are recomputed from it.
						fitBoundsToItems(locationStore.getLocationMarker().getPosition());
                	}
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
