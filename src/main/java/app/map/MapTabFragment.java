/*
 * Shows the downloaded map fitted into the flipper, with a marker for every active spot that has
 * map coordinates, highlighting the spot chosen by the beacon argument. As in the page variant, a
 * one-shot layout listener decodes map.jpg, computes fitScale and offsets, and adds the
 * ZoomImageView before placing the markers. Pan and zoom callbacks update scale, panX and panY.
 * positionMarkers also repositions the label, so the bubble follows the map. Tapping a marker
 * shows its name, and tapping the bubble opens ListDataPage as a subpage for that spot and
 * finishes the activity.
 */
package app.map;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import app.download.ImageGestureListener;
import app.download.PageDownloader;
import app.download.ZoomImageView;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.AppUiHelper;

import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;
import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapTabFragment extends Fragment implements ImageGestureListener, View.OnClickListener {

	private Bitmap markerBitmap;
	private Bitmap selectedMarkerBitmap;
	/**
	 * Index into allSpots of the highlighted spot, taken from the beacon argument, with -1 meaning
	 * none.
	 */
	private int selectedIndex;
	private List<ImageView> markerViews;
	private FrameLayout container;
	private ViewFlipper flipper;
	private ZoomImageView mapView;
	private int imageWidth, imageHeight;
	private int viewWidth, viewHeight;
	private int offsetX, offsetY;
	private float fitScale;
	private int markerX;
	private int markerY;
	private int labelWidth;
	private int labelHeight;
	private TextView labelView;
	private float scale = 1f;
	private float panX = 0;
	private float panY = 0;
	private boolean labelVisible = false;
	private StateTabText tabText;
	
	public static MapTabFragment newInstance() {
		return new MapTabFragment();
	}

	/**
	 * Unlike the page variant, every active spot with both coordinates set gets a marker.
	 */
	void refreshMarkers() {
		for (int i = 0; i < container.getChildCount(); i ++) {
			View child = container.getChildAt(i);
			if (child != flipper) {
				container.removeView(child);
			}
		}
		mapView.resetZoom();
		markerViews.clear();
		
		GuideConfig guideConf = GuideConfig.getInstance();
		// This allSpots entry is matched by reference against activeSpots entries to choose the
		// highlighted bitmap.
		SpotData selectedSpot = selectedIndex >= 0 ? guideConf.allSpots.get(selectedIndex) : null;

		for (int i = 0; i < guideConf.activeSpots.size(); i++) {
			SpotData spot = guideConf.activeSpots.get(i);
			// mapX and mapY act as the spot's x and y image pixel, and Integer.MAX_VALUE
			// means no position. The null entry keeps indices aligned with activeSpots.
			if (spot.mapX == Integer.MAX_VALUE || spot.mapY == Integer.MAX_VALUE) {
				markerViews.add(null);
				continue;
			}

			ImageView markerView = new ImageView(getActivity());
			markerView.setImageBitmap(spot == selectedSpot ? selectedMarkerBitmap : markerBitmap);

			// The 100 px size matches the 50 px subtracted when positioning, centring the marker
			// on its spot.
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(100, 100);
			param.setMargins(0, 0, 0, 0);

			markerView.setLayoutParams(param);
			markerView.setOnClickListener(this);
			markerViews.add(markerView);
			container.addView(markerView);
		}
	}
	
	void hideLabel() {
		labelVisible = false;
		container.removeView(labelView);
	}
	
	/**
	 * The same placement as the page variant: compute the marker's top-left, centre the bubble 5
	 * px above it, and hide it while the marker lies off the fitted map.
	 */
	void positionLabel() {
		if (labelVisible) {
			float x = offsetX + markerX * fitScale * scale + panX - 50;
			float y = offsetY + markerY * fitScale * scale + panY - 50;

			if (x < offsetX || y < offsetY || x > offsetX + viewWidth || y > offsetY + viewHeight) {
				labelView.setVisibility(View.INVISIBLE);
			} else {
				labelView.setVisibility(View.VISIBLE);
			}

			x = x - (labelWidth / 2 - 50);
			y = y - (labelHeight + 5);
			
			// A 20 px side margin, with the right edge measured against viewWidth.
			if (x < 20) {
				x = 20;
			} else if (x + labelWidth > viewWidth - 20) {
				x = viewWidth - labelWidth - 20;
			}

			// Too close to the top: move it below the 100 px marker, 5 px under it.
			if (y < offsetY + 20) {
				y += labelHeight + 110;
			}

			labelView.setX(x);
			labelView.setY(y);
		}		
	}
	
	void positionMarkers() {
		GuideConfig guideConf = GuideConfig.getInstance();

		for (int i = 0; i < markerViews.size(); i++) {
			ImageView markerView = markerViews.get(i);
			if (markerView != null) {
				SpotData spot = guideConf.activeSpots.get(i);
				float x = offsetX + spot.mapX * fitScale * scale + panX - 50;
				float y = offsetY +	spot.mapY * fitScale * scale + panY - 50;

				markerView.setX(x);
				markerView.setY(y);
				
				if (x < offsetX || y < offsetY) {
					markerView.setVisibility(View.INVISIBLE);
				} else {
					markerView.setVisibility(View.VISIBLE);
				}
			}
		}
		// Called last so the bubble moves with the markers during pans and zooms.
		positionLabel();
	}
	
	/**
	 * The tag stores the spot index that onClick passes on when the bubble is tapped.
	 */
	void showLabel(int index) {
		SpotData spot = GuideConfig.getInstance().activeSpots.get(index);
		labelVisible = true;

		markerX = spot.mapX;
		markerY = spot.mapY;
		labelView.setText(spot.name);
		labelView.measure(0, 0);
		labelWidth = labelView.getMeasuredWidth();
		labelHeight = labelView.getMeasuredHeight();
		labelView.setOnClickListener(this);
		labelView.setTag(index);
		container.addView(labelView);
		
		// reposition label
		positionLabel();
	}
	
	@Override
	public void onScale(ZoomImageView imageView) {
		// Copy the zoom state first, because positionMarkers and positionLabel read these fields.
		scale = imageView.getScale(); panX = imageView.getTranslateX(); panY = imageView.getTranslateY();		
		positionMarkers();
	}

	@Override
	public void onRelease(ZoomImageView imageView) {
		// A finished gesture removes the bubble.
		if (labelVisible)
			hideLabel();
	}

	@Override
	public void onDrag(ZoomImageView imageView) {
		scale = imageView.getScale(); panX = imageView.getTranslateX(); panY = imageView.getTranslateY();		
		positionMarkers();
	}
	
	@Override
	public void onClick(View view) {
		// Exact class checks separate marker ImageViews from the label TextView.
		if (view.getClass() == ImageView.class) {	
			GuideConfig guideConf = GuideConfig.getInstance();
			hideLabel();
			// find what was clicked
			for (int i = 0; i < markerViews.size(); i++) {
				ImageView markerView = markerViews.get(i);
				if (markerView == view) {
					SpotData spot = guideConf.activeSpots.get(i);
					Log.d(getActivity().getPackageName(), "tapped " + spot.name);
					showLabel(i);
					break;
				}
			}			
		} else if (view.getClass() == TextView.class) {
			if (view.getTag() == null)
				return;

			Bundle bundle = new Bundle();
			bundle.putInt(AppUiHelper.index, (Integer) view.getTag());
			bundle.putInt(AppUiHelper.beacon, selectedIndex);
			// Marks the opened ListDataPage as a subpage, which is the one extra difference from
			// the page variant's intent.
			bundle.putBoolean(AppUiHelper.subpage, true);

			Intent action = new Intent();
			action.putExtras(bundle);
			action.setClass(getActivity(),  ListDataPage.class);
			startActivity(action);
			getActivity().finish();
			return;
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Arguments must be present, and a missing beacon key gives -1.
		selectedIndex = args.getInt(AppUiHelper.beacon, -1);
	
		final View root = inflater.inflate(R.layout.beacon_view, container, false);
		
		this.container = (FrameLayout) root.findViewById(R.id.container);
		this.flipper = (ViewFlipper) root.findViewById(R.id.flipper);
		
		// The tab text lives in the activity's layout and is switched on when this fragment's view
		// is built.
		tabText = (StateTabText) getActivity().findViewById(R.id.btn_3D_map_c);
		tabText.setState(true);
		
		selectedMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.beacon_selected);
		markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.beacon);
		markerViews = new ArrayList<ImageView>();

		labelView = new TextView(getActivity());
		labelView.setTextSize(14);
		labelView.setTypeface(null, Typeface.BOLD);
		labelView.setBackgroundResource(R.drawable.bubble_beacon);
		labelView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		labelView.setPadding(15, 15, 15, 15);
		labelView.setLayoutParams(param);
		
		// The flipper has a size only after layout, so map loading waits for the first global
		// layout pass and runs once.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (getView() == null)
					return;

				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				PageDownloader pc = new PageDownloader(getActivity(), getString(R.string.host_address));
				File mapFile = pc.fileFor("map.jpg");
				if (!mapFile.exists()) {
					return;
				}
				
				Bitmap bmp = BitmapFactory.decodeFile(mapFile.getAbsolutePath());
				imageWidth = bmp.getWidth();
				imageHeight = bmp.getHeight();

				// Available space is taken from the flipper, not from the container.
				int availWidth = flipper.getWidth();
				int availHeight = flipper.getHeight();
				
				float wRatio = (float) imageWidth / availWidth;
				float hRatio = (float) imageHeight / availHeight;
				
				// Fit the side with the larger image-to-space ratio and centre along the other: a
				// 1000 by 2000 image in 1000 by 1000 gives fitScale 0.5, viewWidth 500 and offsetX
				// 250.
				if (wRatio > hRatio) {
					fitScale = (float) availWidth / imageWidth;
					viewHeight = (int) (fitScale * imageHeight);
					viewWidth = availWidth;
					offsetX = 0;
					offsetY = (availHeight - viewHeight) / 2;
				} else {
					fitScale = (float) availHeight / imageHeight;
					viewWidth = (int) (fitScale * imageWidth);
					viewHeight = availHeight;
					offsetX = (availWidth - viewWidth) / 2;
					offsetY = 0;
				}

				mapView = new ZoomImageView((FragmentActivity) getActivity());
				// Zero offsets are used because the flipper itself is moved to offsetX and
				// offsetY.
				mapView.setBitmapWithOffset(bmp, viewWidth, viewHeight, 0, 0);
				mapView.setPinchEnabled(true)
					.setDragEnabled(true)
					.enableTouch();
				mapView.setEventListener(MapTabFragment.this);
				flipper.setX(offsetX);
				flipper.setY(offsetY);
				flipper.addView(mapView);
				
				// add spot markers
				refreshMarkers();	
				positionMarkers();
			}
		});

		return root;
	}
	
	public void onDestroy() {
        super.onDestroy();
        // mapView is null if map.jpg was missing or layout never ran.
        if (mapView != null)
        	mapView.recycleBitmap();
        selectedMarkerBitmap.recycle();
        markerBitmap.recycle();
    }
	
	public void onLowMemory() {
		super.onLowMemory();
	};

	public void onPause() {		
		super.onPause();
	};

	public void onResume() {
		super.onResume();
	};
}
