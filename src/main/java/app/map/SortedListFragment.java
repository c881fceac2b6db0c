/*
 * Lists all spots of the guide in a sortable list, restoring the sort mode and order from
 * SharedPreferences and saving them again. refreshView updates the button icons, sorts the
 * fragment's own copy of allSpots with compareItems, passes the result to GuideConfig.setSpots and
 * gives it to the adapter. Each onResume without a running loader starts a DistanceLoader thread,
 * which samples the location for two seconds, sets each spot's distance and runs refreshView again
 * on the UI thread. onPause interrupts that thread. Tapping a row opens ListDataPage with the row
 * position and category and finishes the current activity.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;
import com.mellelix.dev3.util.StateTabText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.download.LocationHelper;
import app.download.StationListAdapter;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.AppUiHelper;

public class SortedListFragment extends Fragment {

    private StationListAdapter adapter;

    /**
     * Read from the arguments under AppUiHelper.beacon and passed on when a row is opened.
     */
    private int categoryId = -1;
    private int tabIndex = -1;
    private int subIndex = -1;
    private View rootView;
    private ListView listView;
    private SharedPreferences prefs;
    /**
     * Ids of the spots marked as favorites, used by compareItems and given to the adapter.
     */
    private Set favorites = new HashSet();
    /**
     * The fragment's own copy of allSpots. It is sorted in place and shared with GuideConfig and
     * the adapter.
     */
    private List items;

    private StateTabText stateTab;
    private LinearLayout tabLayout;

    private LocationHelper mapHelper;
    /**
     * The running DistanceLoader, or null. onResume starts one only while this is null.
     */
    private Thread loader;

    /**
     * Either 0 or 1. It picks the arrow icon and whether the adapter shows numbers, and it does
     * not change the comparison.
     */
    private int sortOrder;
    /**
     * 0 is by id, 1 is favorites first and 2 is by distance, as read by compareItems.
     */
    private int sortMode;

    private ImageView sortDefaultButton;
    private ImageView sortFavoritesButton;
    private ImageView sortDistanceButton;
    private ImageView orderButton;
    private ImageView backButton;
    /**
     * True when GPS is enabled or a beacon UUID is set. It picks the distance icons and the
     * distance comparison.
     */
    private boolean distanceAvailable;

    public static SortedListFragment newInstance() {
        return new SortedListFragment();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The position refers to the order that refreshView last passed to
            // GuideConfig.setSpots.
            bundle.putInt(AppUiHelper.index, position);
            bundle.putInt(AppUiHelper.beacon, categoryId);

            bundle.putBoolean(AppUiHelper.subpage, true);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ListDataPage.class);
            startActivity(intent);
            // Finishing closes this activity once ListDataPage has been started in its place.
            getActivity().finish();
        }
    };

    class DistanceLoader extends Thread {

        @Override
        public void run() {
            super.run();

            try {
                // Distances are only set when startUpdates reports true. Either way, the finally
                // block releases the helper.
                if(mapHelper.startUpdates()) {
                    // Collects location updates for two seconds. An interrupt from onPause during
                    // the sleep goes to the empty catch and then to the finally block.
                    sleep(2000);
                    mapHelper.stopUpdates();

                    // Walks a copy of items, so a sort on the UI thread during the loop does not
                    // change the list being walked. Each distance is computed from the spot's
                    // longitude and then its latitude.
                    for (SpotData spot : (List<SpotData>) new ArrayList(items))
                        spot.distance = mapHelper.distanceTo(spot.position.longitude, spot.position.latitude);

                    // refreshView touches views, so it runs on the UI thread. The new distances
                    // only change the order while sort mode 2 is selected.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshView();
                        }
                    });
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the helper and clears the field, so onResume creates a fresh one for
                // the next loader.
                if(mapHelper != null) {
                    mapHelper.release();
                    mapHelper = null;
                }
            }
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }
    };

    // Mode 1 puts favorites first, mode 2 sorts by distance (or name without location), otherwise by id.
    private int compareItems (SpotData a, SpotData b) {
        if(sortMode == 1) {
            // Two favorites compare by id, and a favorite comes before a non-favorite. Two
            // non-favorites fall through to the id comparison at the end. Example: with favorites
            // {"b"}, the ids a, b, c sort as b, a, c.
            if(favorites.contains(a.id)) {
                if(favorites.contains(b.id))
                    return a.id.compareToIgnoreCase(b.id);
                else
                    return -1;
            } else if(favorites.contains(b.id)) {
                return 1;
            }
        } else if (sortMode == 2) {
            // Without a location source, mode 2 sorts by name instead of by distance.
            if(distanceAvailable)
                return Double.compare(a.distance, b.distance);
            else
                return a.name.compareToIgnoreCase(b.name);
        }

        return a.id.compareToIgnoreCase(b.id);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.imageViewBtnBack:
                    getActivity().onBackPressed();
                    break;
                case R.id.imageViewSortDefault:
                    sortMode = 0;
                    refreshView();
                    break;
                case R.id.imageViewSortFavorites:
                    sortMode = 1;
                    refreshView();
                    break;
                case R.id.imageViewSortDistance:
                    sortMode = 2;
                    refreshView();
                    break;
                case R.id.imageViewOrder:
                    // Toggles between 0 and 1, so 0 becomes 1 and 1 becomes 0.
                    sortOrder = 1 - sortOrder;
                    refreshView();
                    break;
            }
        }
    };

    /**
     * Runs from onCreateView, from the sort buttons and from the DistanceLoader. It applies the
     * current mode and order each time.
     */
    void refreshView() {
        orderButton.setImageResource(sortOrder == 1 ? R.mipmap.btn_arrow_down : R.mipmap.btn_arrow_up);
        adapter.setShowNumber(sortOrder == 1);

        sortDefaultButton.setImageResource(sortMode == 0 ? R.mipmap.rank_1 : R.mipmap.rank_1_w);
        sortFavoritesButton.setImageResource(sortMode == 1 ? R.mipmap.star : R.mipmap.star_w);

        if(distanceAvailable)
            sortDistanceButton.setImageResource(sortMode == 2 ? R.mipmap.marker : R.mipmap.marker_w);
        else
            sortDistanceButton.setImageResource(sortMode == 2 ? R.mipmap.marker_disabled : R.mipmap.marker_disabled_w);

        // Both values are saved on every refresh, so the next onCreateView restores the last
        // choice.
        prefs.edit().putInt(AppUiHelper.pageCOrder, sortOrder).apply();
        prefs.edit().putInt(AppUiHelper.pageCSort, sortMode).apply();

        // Sorts items in place and uses the same list for GuideConfig and the adapter below.
        Collections.sort(items, (a, b) -> compareItems((SpotData)a, (SpotData)b));
        GuideConfig.getInstance().setSpots(items);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        categoryId = bundle.getInt(AppUiHelper.beacon, -1);

        rootView = inflater.inflate(R.layout.sorted_station_list_fragment, container, false);

        prefs = getActivity().getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);
        // When no order is saved, the default comes from the guide options. Writing it back at
        // once means the preference is set after the first open.
        sortOrder = prefs.getInt(AppUiHelper.pageCOrder,  (Integer)GuideConfig.getInstance().options.get(6));
        prefs.edit().putInt(AppUiHelper.pageCOrder, sortOrder).apply();
        sortMode = prefs.getInt(AppUiHelper.pageCSort, 0);
        prefs.edit().putInt(AppUiHelper.pageCSort, sortMode).apply();
        // Copied into a new set, so it can be used apart from the set that SharedPreferences
        // returned.
        favorites = new HashSet(prefs.getStringSet(AppUiHelper.pageCMarks, new HashSet()));

        listView = (ListView) rootView.findViewById(R.id.listView);

        // The tab lives in the host activity's layout and is marked as active here.
        stateTab = (StateTabText) getActivity().findViewById(R.id.btn_list_c);
        stateTab.setState(true);

        items = new ArrayList(GuideConfig.getInstance().allSpots);
        GuideConfig.getInstance().resetSpots();

        adapter = new StationListAdapter(getActivity(), items, GuideConfig.getInstance().gpsEnabled, sortOrder == 1, favorites);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        tabLayout = (LinearLayout) rootView.findViewById(R.id.tabLayout);

        distanceAvailable = GuideConfig.getInstance().gpsEnabled || GuideConfig.getInstance().beaconUuid != null;
        // The helper for the first loader, which onResume starts.
        mapHelper = new LocationHelper(getActivity());

        backButton = (ImageView) rootView.findViewById(R.id.imageViewBtnBack);
        orderButton = (ImageView) rootView.findViewById(R.id.imageViewOrder);
        sortDefaultButton = (ImageView) rootView.findViewById(R.id.imageViewSortDefault);
        sortFavoritesButton = (ImageView) rootView.findViewById(R.id.imageViewSortFavorites);
        sortDistanceButton = (ImageView) rootView.findViewById(R.id.imageViewSortDistance);

        backButton.setBackgroundResource(R.drawable.btn_blue_small);
        orderButton.setBackgroundResource(R.drawable.btn_yellow);
        sortDefaultButton.setBackgroundResource(R.drawable.btn_yellow_small);
        sortFavoritesButton.setBackgroundResource(R.drawable.btn_yellow_star);
        sortDistanceButton.setBackgroundResource(distanceAvailable ? R.drawable.btn_yellow_marker : R.drawable.btn_disabled_small);

        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        orderButton.setScaleType(ImageView.ScaleType.FIT_XY);
        sortDefaultButton.setScaleType(ImageView.ScaleType.FIT_XY);
        sortFavoritesButton.setScaleType(ImageView.ScaleType.FIT_XY);
        sortDistanceButton.setScaleType(ImageView.ScaleType.FIT_XY);

        backButton.setOnClickListener(clickListener);
        orderButton.setOnClickListener(clickListener);
        sortDefaultButton.setOnClickListener(clickListener);
        sortFavoritesButton.setOnClickListener(clickListener);
        sortDistanceButton.setOnClickListener(clickListener);

        // Sorts and sets the icons from the restored mode and order before the list is first
        // shown.
        refreshView();

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        // The interrupt stops the loader's sleep. Clearing the field lets the next onResume start
        // a new loader.
        if(loader != null) {
            if(!loader.isInterrupted()) loader.interrupt();
            loader = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(loader == null) {
            // The last loader released the helper, so each new one gets its own.
            if(mapHelper == null) mapHelper = new LocationHelper(getActivity());
            loader = new DistanceLoader();
            loader.start();
        }

        // When GuideConfig.enabled is set, the flag is cleared and back is pressed. Posting to a
        // Handler created on the main thread runs this after onResume has returned.
        if (GuideConfig.getInstance().enabled) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    GuideConfig.getInstance().enabled = false;
                    getActivity().onBackPressed();
                }
            };

            new Handler().post(action);
        }
    }
}
