/*
 * Shows a live camera preview with a PoiView overlay that draws points of interest using the
 * device's rotation and location. onCreateView inflates the layout, restores the filter toggles
 * from shared preferences and registers the rotation-vector sensor. onResume checks permissions,
 * starts location updates and the camera, and re-attaches the overlay; onPause releases the camera
 * and the location updates, and onDestroy unregisters the sensor. Rotation events become a view
 * matrix for PoiView, and each location fix goes to PoiView and the text panel. When PoiView calls
 * back through onProgress, ListDataPage is opened and the host activity finishes.
 */
package app.map;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import download.CameraPreview;
import download.PoiView;
import app.util.AppUiHelper;
import app.util.ProgressListener;

import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;

public class CameraArFragment extends Fragment implements SensorEventListener, LocationListener, ProgressListener {

	/**
	 * toggles the range filter
	 */
	private ImageView rangeButton;

	/**
	 * toggles the limit on shown POIs
	 */
	private ImageView poiButton;

	/**
	 * toggles the distance display
	 */
	private ImageView distanceButton;

	/**
	 * hide location info panel
	 */
	private ImageView toggleButton;

	/**
	 * exit camera ar diplay
	 */
	private ImageView closeButton;

	/**
	 * Anzeige der flexiblen Marker
	 */
	private PoiView poiView;

	/**
	 * Kameraclient Instanz
	 */
	private Camera camera;

	/**
	 * Kamera View
	 */
	private CameraPreview cameraPreview;

	/**
	 * Textanzeige
	 */
	private TextView locationText;


	/**
	 * Source mode read from the fragment arguments under the beacon key, -1 when absent, and
	 * passed on unchanged to ListDataPage in onProgress.
	 */
	private int sourceMode;

	/**
	 * Shared Preferences
	 */
	private SharedPreferences prefs;

	/**
	 * Wechselbehälter des Kamerabildes
	 */
	private SurfaceView surfaceView;
	/**
	 * Frame that hosts the surface view, the camera preview and the POI overlay; a FrameLayout
	 * stacks its children in the order they are added.
	 */
	private FrameLayout container;

	/**
	 * aktuelle Gerätelage
	 */
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	/**
	 * Set to this only while the rotation sensor is registered; null after a failed registration,
	 * so onDestroy skips the unregister call.
	 */
	private SensorEventListener sensorListener;

	/**
	 * aktuelle Position
	 */
	private LocationManager locationManager;
	/**
	 * Latest fix from either provider; while it is null, updateLocationText does nothing.
	 */
	public Location location;
	boolean gpsEnabled;
	boolean networkEnabled;

	/**
	 * False only when neither the network nor the GPS provider is enabled at the moment
	 * startLocationUpdates runs.
	 */
	boolean locationReady;
			
	/**
	 * zeigt die aktuelle Position an
	 */
	private boolean infoVisible=true;


	private void startCamera(){
			// Only tries to open a camera when the device reports at least one; a RuntimeException
			// from opening or starting the preview is shown as a toast instead of ending the
			// fragment.
			if (Camera.getNumberOfCameras() > 0) {
				try {
					camera = Camera.open();
					camera.startPreview();
					cameraPreview.setCamera(camera);
				} catch (RuntimeException ex) {
					Toast.makeText(getActivity(), "Camera not found", Toast.LENGTH_LONG).show();
				}
			}
	}
		
		/**
			 * GPS Position
			 */
		private void startLocationUpdates() {
			// Returns silently without the fine-location permission; checkLocationPermission is
			// the path that asks for it.
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
				return;
			}
			try {
	    		locationManager = (LocationManager)getActivity().getSystemService(getActivity().LOCATION_SERVICE);    
	
	    		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    		networkEnabled= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	
	    		if (!networkEnabled&&!gpsEnabled)
	    			  locationReady=false;
	    		else
	    			  locationReady=true;
	
	     
			    // Network is registered first and GPS second, so when both are enabled the GPS
			    // last-known location replaces the network one, even when it is null. Zero minimum
			    // time and distance ask for every update the provider delivers.
			    if (networkEnabled) {
			    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	      
			      if (locationManager != null) {
			    	  location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    	  updateLocationText();
			      }
			    }
			    if (gpsEnabled) {
			    	  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			        if (locationManager != null) {
			          location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			          updateLocationText();
			        }
			    }
	
			  } catch (Exception e) { 
			      // Any failure while setting up the providers is only logged, and location keeps
			      // its previous value.
			      Log.e(getActivity().getPackageName(), e.getMessage());
		    }
		}
		
	public static CameraArFragment newInstance(){
		return new CameraArFragment();
	}
	
	
	private void registerSensor(){
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		sensorListener=this;

		// Falls back to a message dialog when the device has no rotation-vector sensor or the
		// registration is refused.
		if(rotationSensor==null || !sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL)){
			sensorListener=null;
			AppUiHelper.showMessageDialog(getActivity(), getString(R.string.sensor_message),null);
		}
	}
	
	
	private void releaseCamera(){
		// Clears the preview callback and stops the preview before detaching it from CameraPreview
		// and releasing it. Nulling camera lets startCamera open it again and makes the layout
		// listener skip sizing.
		if (camera != null) {
			camera.setPreviewCallback(null); 
			camera.stopPreview();
			cameraPreview.setCamera(null);
			camera.release();        
			camera = null;
		}
	}
	
	private void attachSurfaceView(){
		// A view can have only one parent, so the surface is removed from any earlier parent
		// before it is added, which lets this run again on every resume.
		if (surfaceView.getParent() != null) ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
		container.addView(surfaceView);		
	}
	
	private void updateLocationText() {
		// Needs both the overlay and a fix; the panel shows latitude, longitude and altitude on
		// three lines.
		if (poiView!=null && location!=null){
			poiView.updateLocation(location);
			locationText.setText(String.format("lat: %s \nlon: %s \naltitude: %s \n", location.getLatitude(), location.getLongitude(), location.getAltitude()));
		}
	}
	
	@Override
	public void onProgress(int index) {

		// Hands the chosen index, the source mode and a subpage flag to ListDataPage, then
		// finishes the host activity.
		Bundle b=new Bundle();
		b.putInt(AppUiHelper.index, index);
		b.putInt(AppUiHelper.beacon, sourceMode);
		b.putBoolean(AppUiHelper.subpage, true);
		
		Intent i=new Intent();
		i.putExtras(b);
		i.setClass(getActivity(), ListDataPage.class);
		startActivity(i);

		getActivity().finish();

	}

	public void initCameraView(){

			attachSurfaceView();
		
			// The CameraPreview is created once and reused across resumes; it is detached from any
			// earlier parent and only re-added after layout, once the surface has a width.
			if (cameraPreview==null)
				cameraPreview= new CameraPreview(getActivity(), surfaceView);

			if (cameraPreview.getParent() != null) ((ViewGroup) cameraPreview.getParent()).removeView(cameraPreview);
			surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// no camera could be opened
					if (camera == null) return;

					Camera.Size previewSize = camera.getParameters().getPreviewSize();

					float previewSurfaceWidth = surfaceView.getWidth();
					// The preview size is treated as landscape, so its width and height are
					// swapped to fit the portrait surface. For example, a 1280x720 preview on a
					// surface 1080 pixels wide gives a height of 1280 * 1080 / 720 = 1920.
					float previewSurfaceHeight = previewSize.width * previewSurfaceWidth / previewSize.height;

					ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

					// keep the aspect ratio of the original preview
					lp.width = (int) previewSurfaceWidth;
					lp.height = (int) previewSurfaceHeight;
					surfaceView.setLayoutParams(lp);
					container.addView(cameraPreview);
				}
			});
			  
			cameraPreview.setKeepScreenOn(true);

			// The camera is opened after the layout listener is installed; onGlobalLayout returns
			// early when no camera could be opened.
			startCamera();
	}
	
	
	/**
	 * Each filter button flips the PoiView setting, reads the resulting state back, mirrors it
	 * into the button's selected state and stores it in preferences, where apply writes
	 * asynchronously. The panel button instead flips infoVisible and shows or hides the location
	 * text.
	 */
	View.OnClickListener clickListener= new View.OnClickListener() {
		Boolean checkedState;
		@Override
		public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.close_ar:
			getActivity().finish();
			break;
		case R.id.range_filter:
			poiView.toggleRangeFilter();
			checkedState=poiView.getRangeFilter();
			rangeButton.setSelected(checkedState);
	    	prefs.edit().putBoolean(AppUiHelper.arFilter2k, checkedState).apply();				
			break;
		case R.id.max4_filter:
			poiView.toggleLimitPois();
			checkedState=poiView.getLimitPOIS();
			poiButton.setSelected(checkedState);
	    	prefs.edit().putBoolean(AppUiHelper.arMax4, checkedState).apply();
			break;
		case R.id.distance_filter:
			poiView.toggleDistance();
			checkedState=poiView.getShowDistance();
			distanceButton.setSelected(checkedState);
	    	prefs.edit().putBoolean(AppUiHelper.arDistance, checkedState).apply();
			break;
		case R.id.toggle_panel:
			infoVisible=!infoVisible;
			toggleButton.setSelected(infoVisible);
			locationText.setVisibility(infoVisible?View.VISIBLE:View.GONE);
	    	prefs.edit().putBoolean(AppUiHelper.arPanel, infoVisible).apply();
			break;
		default:
			break;
		}
		}
	};

	   @Override
	   public void onAccuracyChanged(Sensor sensor, int accuracy) {	      
	   }
	
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
			
			Bundle args=getArguments();
			// Falls back to -1 when the arguments carry no beacon value.
			sourceMode=args.getInt(AppUiHelper.beacon, -1);		
			
			View rootView = inflater.inflate(R.layout.activity_camera_ar, container, false);
			
	        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

			this.container=(FrameLayout) rootView.findViewById(R.id.cam_ar_parent);
			surfaceView=(SurfaceView) rootView.findViewById(R.id.cam_ar_view);
			locationText=(TextView)rootView.findViewById(R.id.latlontext);
			poiView=new PoiView(getActivity());
			
			
			closeButton=(ImageView)rootView.findViewById(R.id.close_ar);	
			rangeButton=(ImageView)rootView.findViewById(R.id.range_filter);	
			poiButton=(ImageView)rootView.findViewById(R.id.max4_filter);	
			distanceButton=(ImageView)rootView.findViewById(R.id.distance_filter);	
			toggleButton=(ImageView)rootView.findViewById(R.id.toggle_panel);	
			
			closeButton.setBackgroundResource(R.drawable.new_down);
			rangeButton.setBackgroundResource(R.drawable.new_flip);		
			poiButton.setBackgroundResource(R.drawable.new_smile);		
			distanceButton.setBackgroundResource(R.drawable.new_bold);		
			toggleButton.setBackgroundResource(R.drawable.new_web);	
			
			ImageView.ScaleType type=ImageView.ScaleType.FIT_XY;
			closeButton.setScaleType(type);
			rangeButton.setScaleType(type);
			poiButton.setScaleType(type);
			distanceButton.setScaleType(type);
			toggleButton.setScaleType(type);
			

			closeButton.setOnClickListener(clickListener);
			rangeButton.setOnClickListener(clickListener);
			poiButton.setOnClickListener(clickListener);
			distanceButton.setOnClickListener(clickListener);
			toggleButton.setOnClickListener(clickListener);
			
	    	prefs =getActivity().getApplicationContext().getSharedPreferences(
	                getString(R.string.app_pref), Activity.MODE_PRIVATE);
	    	

            // Restores the stored flags by toggling PoiView. Range and POI limit are toggled once
            // when their flag is true (default false), and distance is toggled once when its flag
            // is false (default true). attachPoiView later re-syncs every button state from
            // PoiView.
            if (prefs.getBoolean(AppUiHelper.arFilter2k, false)){
            	rangeButton.setSelected(poiView.getRangeFilter());
            	poiView.toggleRangeFilter();
            }

            if (prefs.getBoolean(AppUiHelper.arMax4, false)){
            	poiButton.setSelected(poiView.getLimitPOIS());
            	poiView.toggleLimitPois();
            }

            if (prefs.getBoolean(AppUiHelper.arDistance, true)){
            	distanceButton.setSelected(poiView.getShowDistance());
            }
            else
            	poiView.toggleDistance();

            // Panel visibility defaults to shown.
            infoVisible=prefs.getBoolean(AppUiHelper.arPanel, true);
			
			toggleButton.setSelected(infoVisible);
			locationText.setVisibility(infoVisible?View.VISIBLE:View.GONE);
			// The sensor stays registered for the whole view lifetime and is unregistered only in
			// onDestroy, not in onPause.
			registerSensor();
			
			return rootView;
		}
		
	   @Override
	   public void onDestroy() {
	      super.onDestroy();
	      if(sensorListener!=null)
	      	sensorManager.unregisterListener(sensorListener);
	   }
		
	   @Override
	   public void onLocationChanged(Location loc) {
	      // Each new fix replaces the stored one and is pushed to the overlay and the text panel.
	      location=loc;
	      updateLocationText();
	   }

	   @Override
	   public void onLowMemory() {
	      super.onLowMemory();
	   }

	   @Override
	   public void onPause() {
	      super.onPause();
	      // Frees the camera so it can be reopened by initCameraView on the next resume, and stops
	      // the location updates that onResume starts again.
	      releaseCamera();
	      if (locationManager != null) locationManager.removeUpdates(this);
	   }

	   @Override
	   public void onProviderDisabled(String provider) {	   }

	   @Override
	   public void onProviderEnabled(String provider) {	   }
	   
	   @Override
	   public void onResume() {	      
	      super.onResume();
	      // Location is checked before the camera, and each check either starts its feature or
	      // requests the permission; request codes 0 and 11 tell the two requests apart. The
	      // overlay is attached last, after the surface view that initCameraView adds.
	      checkLocationPermission();
	      checkCameraPermission();
	      attachPoiView();
	   }

	   @Override
	   public void onSensorChanged(SensorEvent event) {
		      if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
	            // The rotation vector is turned into a 4x4 rotation matrix, multiplied by the
	            // preview's projection matrix with the projection on the left, and the product is
	            // handed to PoiView.
	            float[] RotationMatrix = new float[16];
	            float[] cameraMatrix = new float[16];
	            float[] viewMatrix = new float[16];
	            SensorManager.getRotationMatrixFromVector(RotationMatrix, event.values);
	            Matrix.multiplyMM(viewMatrix, 0, cameraPreview!=null?cameraPreview.getProjectionMatrix():cameraMatrix, 0, RotationMatrix, 0);
	            poiView.updateRotation(viewMatrix);
	        }
	   } 
	 
	 

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	     }
	
	public void attachPoiView(){
			// Detaching first keeps re-adding legal on every resume. This fragment, a
			// ProgressListener, is registered as PoiView's spot-select listener.
			if (poiView.getParent() != null)
	   			((ViewGroup) poiView.getParent()).removeView(poiView);

	   		container.addView(poiView);
			poiView.setSpotSelectListener(this);

			// Button selected states are refreshed from PoiView's current settings rather than
			// from preferences.
			rangeButton.setSelected(poiView.getRangeFilter());
			poiButton.setSelected(poiView.getLimitPOIS());
			distanceButton.setSelected(poiView.getShowDistance());
			toggleButton.setSelected(infoVisible);
	}

	public void checkCameraPermission(){
		if(getActivity().checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 11);
		}
		else
			initCameraView();
	}

	public void checkLocationPermission(){
		if(getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);
		}
		else
			startLocationUpdates();
	}
}
