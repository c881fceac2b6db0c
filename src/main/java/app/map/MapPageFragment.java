/*
 * Shows a downloaded map image fitted inside a container, with a marker for the current page's
 * spot and the selected spot, plus a bubble label naming one spot. onCreateView builds the views
 * and waits for the first layout to know the container size. It then decodes map.jpg, works out
 * fitScale and centring offsets, creates the ZoomImageView and places the markers and label. Zoom
 * and drag callbacks copy the view's scale and translation into scale, panX and panY, and markers
 * are moved from those values. The prev and next buttons move currentIndex, which selectPage
 * clamps and copies into the static ListDataPage.itemIndex. Tapping the label opens ListDataPage
 * for that spot and finishes this activity.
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
import android.widget.Toast;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gesture callbacks come from the ZoomImageView, and this class's onClick handles marker and label
 * taps, while the toolbar buttons use the separate clickListener field.
 */
public class MapPageFragment extends Fragment implements ImageGestureListener, View.OnClickListener {	
	private Bitmap markerBitmap;
	private Bitmap selectedMarkerBitmap;
	/**
	 * Index into allSpots of the spot drawn with the selected marker, read from the arguments'
	 * beacon key, with -1 meaning none.
	 */
	private int selectedIndex = -1;
	/**
	 * Holds one entry per activeSpots entry, null where no marker was made, so a list index is
	 * also a spot index.
	 */
	private List<ImageView> markerViews;
	private FrameLayout container;
	private ViewFlipper flipper;
	private ZoomImageView mapView;
	private ImageView helpButton;
	private ImageView infoButton;
	private ImageView prevButton;
	private ImageView nextButton;
	/**
	 * Set once in the layout listener: the fitted map size in view pixels and its top-left corner
	 * inside the container, and fitScale maps image pixels to fitted pixels.
	 */
	private int imageWidth, imageHeight;
	private int viewWidth, viewHeight;
	private int offsetX, offsetY;
	private float fitScale;
	private ImageView closeButton;
	/**
	 * Image-pixel position of the spot whose label is shown, kept so positionLabel can recompute
	 * it after each pan or zoom.
	 */
	private int markerX;
	private int markerY;
	private int labelWidth;
	private int labelHeight;
	private TextView labelView;
	/**
	 * Mirror of the ZoomImageView's zoom and translation, copied in onScale and onDrag.
	 */
	private float scale = 1f;
	private float panX = 0;
	private float panY = 0;
	private boolean labelVisible = false;
	private TextView titleView;
	
	/**
	 * Index of the spot shown as the current page, seeded from ListDataPage.itemIndex and written
	 * back to it by selectPage.
	 */
	int currentIndex = 0;
	
	public static MapPageFragment newInstance() {
		return new MapPageFragment();
	}
	
	/**
	 * Rebuilds the overlay: a marker is made only for the current page's spot and for the selected
	 * spot, and only if both coordinates are set.
	 */
	void refreshMarkers() {
		// Walking backwards keeps the indices of children not yet visited stable while views are
		// removed, and this also drops the label view.
		for (int i = container.getChildCount() - 1; i >= 0; i --) {
			View child = container.getChildAt(i);
			if (child != flipper) {
				container.removeView(child);
			}
		}
			
		mapView.resetZoom();
		markerViews.clear();		
		GuideConfig guideConf = GuideConfig.getInstance();
		// The selected spot comes from allSpots but is compared by reference against activeSpots
		// entries.
		SpotData selectedSpot = selectedIndex >= 0 ? guideConf.allSpots.get(selectedIndex) : null;
		
		for (int i = 0; i < guideConf.activeSpots.size(); i++) {
			SpotData spot = guideConf.activeSpots.get(i);
			// mapX and mapY serve as the spot's x and y pixel on the map image, and
			// Integer.MAX_VALUE in either means no position. A null entry keeps later markers at
			// the same index as their spot.
			if ((i != currentIndex && spot != selectedSpot) || spot.mapX == Integer.MAX_VALUE || spot.mapY == Integer.MAX_VALUE) {
				markerViews.add(null);
				continue;
			}

			ImageView markerView = new ImageView(getActivity());
			markerView.setImageBitmap(spot == selectedSpot ? selectedMarkerBitmap : markerBitmap);

			// Markers are 100 by 100 px, which is why every position formula subtracts 50 to
			// centre the marker on the spot.
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(100, 100);
			param.setMargins(0, 0, 0, 0);

			markerView.setLayoutParams(param);
			markerView.setOnClickListener(this);
			markerViews.add(markerView);
			container.addView(markerView);
		}
	}
	
	
	/**
	 * Clears the flag first so positionLabel does nothing until showLabel runs again.
	 */
	void hideLabel() {
		labelVisible = false;
		container.removeView(labelView);
	}
	
	/**
	 * Places the bubble over the marker of markerX and markerY, hiding it while that marker lies
	 * outside the fitted map.
	 */
	void positionLabel() {
		if (labelVisible) {
			// This is the marker's top-left corner: with offsetX 0, markerX 400, fitScale 0.5,
			// scale 2 and panX -100, x is 400 - 100 - 50 = 250.
			float x = offsetX + markerX * fitScale * scale + panX - 50;
			float y = offsetY + markerY * fitScale * scale + panY - 50;
			
			if (x < offsetX || y < offsetY || x > offsetX + viewWidth || y > offsetY + viewHeight) {
				labelView.setVisibility(View.INVISIBLE);
			} else {
				labelView.setVisibility(View.VISIBLE);
			}

			// Centres the bubble on the marker: with labelWidth 200 and x 250, x becomes 200, so
			// the bubble spans 200 to 400 around the marker centre 300, and it sits 5 px above the
			// marker top.
			x = x - (labelWidth / 2 - 50);
			y = y - (labelHeight + 5);
			
			// Keeps a 20 px margin from both sides, measured against viewWidth.
			if (x < 20) {
				x = 20;
			} else if (x + labelWidth > viewWidth - 20) {
				x = viewWidth - labelWidth - 20;
			}

			// If the bubble would pass the map's top, it moves down by labelHeight + 110, which
			// puts its top 5 px below the 100 px marker.
			if (y < offsetY + 20) {
				y += labelHeight + 110;
			}
			labelView.setX(x);
			labelView.setY(y);
		}
	}
	
	/**
	 * Moves every existing marker to its spot's current screen position, using the list index to
	 * find the spot.
	 */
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
				
				// Only the left and top edges are tested when hiding a marker.
				if (x < offsetX || y < offsetY) {
					markerView.setVisibility(View.INVISIBLE);
				} else {
					markerView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	
	void showLabel(int index) {
		// The label is reused, so it is detached first, because a view that already has a parent
		// cannot be added again.
		container.removeView(labelView);
			
		SpotData spot = GuideConfig.getInstance().activeSpots.get(index);
		labelVisible = true;

		markerX = spot.mapX;
		markerY = spot.mapY;
		labelView.setText(spot.name);
		// Unspecified measure specs give the text's natural size, which positionLabel needs for
		// centring and clamping.
		labelView.measure(0, 0);
		labelWidth = labelView.getMeasuredWidth();
		labelHeight = labelView.getMeasuredHeight();
		labelView.setOnClickListener(this);
		// The tag holds the spot index that onClick sends to ListDataPage.
		labelView.setTag(index);
		container.addView(labelView);
		
		// reposition label
		positionLabel();
	}
	
	/**
	 * Called after the buttons change currentIndex: it undoes a step past either end with a toast,
	 * publishes the index and redraws the map.
	 */
	public void selectPage() {	
		GuideConfig conf = GuideConfig.getInstance();

		// For example, pressing prev on the first spot gives -1, which is set back to 0 and the
		// prev_page toast is shown.
		if (currentIndex < 0) {
			currentIndex++;
			Toast.makeText(getActivity(), getString(R.string.prev_page),
					Toast.LENGTH_SHORT).show();
		} else if (currentIndex >= conf.allSpots.size()) {
			currentIndex--;
			Toast.makeText(getActivity(),
					getString(R.string.next_page), Toast.LENGTH_SHORT).show();
		}
		
		if (currentIndex >= 0 && currentIndex < conf.allSpots.size()) {
			// Static and shared with ListDataPage, so other screens see the same current spot.
			ListDataPage.itemIndex = currentIndex;
			SpotData spot = conf.activeSpots.get(ListDataPage.itemIndex);
			titleView.setText(spot.name);
		}
		
		((ListDataPage) getActivity()).refreshFavoriteIcon();
		
		// Update map and label, once the map is built
		if (mapView != null) {
        // mapView stays null until the layout listener has loaded the map, so markers are rebuilt
        // only after that.
        refreshMarkers();
        positionMarkers();
        showLabel(currentIndex);
		}

		ListDataPage.hasPanorama(getActivity());
	}
	

	@Override
	public void onScale(ZoomImageView imageView) {
		// Store the zoom state before repositioning, because positionMarkers reads these fields.
		scale = imageView.getScale(); panX = imageView.getTranslateX(); panY = imageView.getTranslateY();		
		positionMarkers();	
	}

	@Override
	public void onRelease(ZoomImageView imageView) {
		// Ending a touch gesture removes the bubble, since it is not moved during pans or zooms.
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
		// Exact class checks tell markers, which are plain ImageViews, apart from the label, which
		// is a plain TextView.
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
			// The tag is the Integer set in showLabel, and the selected index is passed on under
			// the beacon key.
			bundle.putInt(AppUiHelper.index, (Integer) view.getTag());
			bundle.putInt(AppUiHelper.beacon, selectedIndex);
			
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
		// getArguments must not be null here, and a missing beacon key gives -1.
		selectedIndex = args.getInt(AppUiHelper.beacon, -1);

		final View root = inflater.inflate(R.layout.navigation_map, container, false);

		currentIndex = ListDataPage.itemIndex;
		// The title view belongs to the activity, not to this fragment's layout.
		titleView = (TextView) getActivity().findViewById(R.id.title);
		closeButton = (ImageView) root.findViewById(R.id.closeButton);
		prevButton = (ImageView) root.findViewById(R.id.prevButton);
		nextButton = (ImageView) root.findViewById(R.id.nextButton);
		infoButton = (ImageView) root.findViewById(R.id.infoButton);
		helpButton = (ImageView) root.findViewById(R.id.helpButton);
		this.container = (FrameLayout) root.findViewById(R.id.container);
		this.flipper = (ViewFlipper) root.findViewById(R.id.flipper);
		
		// apply skin
		closeButton.setBackgroundResource(R.drawable.btn_close_skin);
		prevButton.setBackgroundResource(R.drawable.prev_button);
		nextButton.setBackgroundResource(R.drawable.next_button);
		infoButton.setBackgroundResource(R.drawable.info_button);
		helpButton.setBackgroundResource(R.drawable.btn_help_skin);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
		nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
		infoButton.setScaleType(ImageView.ScaleType.FIT_XY);
		helpButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		closeButton.setOnClickListener(clickListener);
		prevButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		infoButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		
		selectedMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.beacon_selected);
		markerBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.beacon);
		markerViews = new ArrayList<ImageView>();
		
		labelView = new TextView(getActivity());
		labelView.setTextSize(14);
		labelView.setTypeface(null, Typeface.BOLD);
		labelView.setBackgroundResource(R.drawable.bubble_beacon);
		labelView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		labelView.setPadding(15, 15, 15, 15);
		labelView.setLayoutParams(param);
		
		// Sizes are known only after layout, so map loading waits for the first global layout
		// pass.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (getView() == null)
					return;

				// Removed on the first run that has a view, so the map is loaded once.
				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				PageDownloader pc = new PageDownloader(getActivity(), getString(R.string.host_address));
				File mapFile = pc.fileFor("map.jpg");
				// If the map has not been downloaded, mapView stays null, and selectPage then
				// skips the map update.
				if (!mapFile.exists()) {
					return;
				}
				
				Bitmap bmp = BitmapFactory.decodeFile(mapFile.getAbsolutePath());
				imageWidth = bmp.getWidth();
				imageHeight = bmp.getHeight();

				int availWidth = MapPageFragment.this.container.getWidth();
				int availHeight = MapPageFragment.this.container.getHeight();
				
				// The larger ratio picks the side to fit: a 2000 by 1000 image in a 1000 by 1000
				// container gives fitScale 0.5, viewHeight 500 and offsetY 250.
				float wRatio = (float) imageWidth / availWidth;
				float hRatio = (float) imageHeight / availHeight;
				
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
				mapView.setBitmapScaled(bmp, viewWidth, viewHeight);
				mapView.setPinchEnabled(true)
					.setDragEnabled(true)
					.enableTouch();
				mapView.setEventListener(MapPageFragment.this);
				// Moving the flipper puts the map's top-left corner at offsetX and offsetY, the
				// origin the marker formulas add.
				flipper.setX(offsetX);
				flipper.setY(offsetY);
				flipper.addView(mapView);
				
				// add spot markers
				refreshMarkers();	
				positionMarkers();
				
				// We show label if the page is selected
				if (MapPageFragment.this.currentIndex != -1) {
					showLabel(MapPageFragment.this.currentIndex);
				}	
			}
		});

		return root;
	}
	
	public void onDestroy() {
        super.onDestroy();
        // These bitmaps are decoded in onCreateView, so this depends on that having run.
        markerBitmap.recycle();
        selectedMarkerBitmap.recycle();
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

	// handles the close, previous and next buttons
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.closeButton:
				getActivity().finish();
				break;
			case R.id.prevButton:
				// The step may go out of range, and selectPage brings it back.
				currentIndex--;
				selectPage();
				break;
			case R.id.nextButton:
				currentIndex++;
				selectPage();
				break;
		    }
		};
	};
}
