/*
 * Detail screen for one spot, opened with the spot's activeSpots position in the index extra. Five
 * tabs swap fragments in content_frame, passing the beacon extra and a one-time toPano flag.
 * itemIndex and currentItem are static so the static helpers selectTab, switchFragment and
 * hasPanorama can be called from fragments with this activity as the context. A favorite toggle
 * keeps a set of spot ids in SharedPreferences, and every touch is first passed to registered
 * TouchListeners. Back can return to PageC instead of the previous screen.
 */
package com.mellelix.dev3;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.download.BannerAd;
import app.download.PageDownloader;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.map.ImagePagerFragment;
import app.map.ImagePreviewFragment;
import app.map.MapPageFragment;
import app.map.MapPageFragment2;
import app.map.VideoFragment;
import app.util.AppUiHelper;

public class ListDataPage extends AppCompatActivity {

    /**
     * Static and overwritten by each onCreate that has extras; without extras it keeps its earlier
     * value, starting at 0.
     */
    public static int itemIndex;
    /**
     * Static; set in onCreate and refreshFavoriteIcon, and read by hasPanorama and the favorite
     * toggle.
     */
    private static SpotData currentItem;

    private TextView titleText;

    private StateTabText tabFirst;
    private StateTabText tabSecond;
    private StateTabText tabThird;
    private StateTabText tabFourth;
    private StateTabText tabFifth;

    private ImageButton favoriteButton;
    private ImageView backgroundImage;
    private PageDownloader fileStorage;
    private Bundle arguments;

    private ImageView backButton;

    /**
     * Beacon value from the intent, passed to each fragment and to PageC.
     */
    private int sourceIndex = -1;
    private boolean backToPageC = false;
    private boolean openPano = false;
    private SharedPreferences prefs = null;
    /**
     * A mutable copy of the stored favorite ids; it is written back whole on each toggle.
     */
    private Set favorites = new HashSet();
    private boolean isFavorite = false;

    /**
     * Listeners, such as fragments, that see each touch before normal dispatch.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Tab mapping: tab1 is MapPageFragment, tab2 ImagePagerFragment, tab3 VideoFragment,
            // tab4 ImagePreviewFragment and tab5 MapPageFragment2.
            if (id == R.id.tab1) {
                selectTab(ListDataPage.this, R.id.tab1);
                showFragment(MapPageFragment.newInstance());
            } else if (id == R.id.tab2) {
                selectTab(ListDataPage.this, R.id.tab2);
                showFragment(ImagePagerFragment.newInstance());
            } else if (id == R.id.tab3) {
                selectTab(ListDataPage.this, R.id.tab3);
                showFragment(VideoFragment.newInstance());
            } else if (id == R.id.tab4) {
                selectTab(ListDataPage.this, R.id.tab4);
                showFragment(ImagePreviewFragment.newInstance());
            } else if (id == R.id.tab5) {
                selectTab(ListDataPage.this, R.id.tab5);
                showFragment(MapPageFragment2.newInstance());
            } else if (id == R.id.imageBack) {
                onBackPressed();
            } else if (id == R.id.imageFavorite) {
                // Flips the flag, adds or removes the current id, and saves the whole set with
                // apply, which writes in the background.
                isFavorite = !isFavorite;
                if (isFavorite) {
                    favorites.add(currentItem.id);
                } else {
                    favorites.remove(currentItem.id);
                }
                prefs.edit().putStringSet(AppUiHelper.pageCMarks, favorites).apply();
                // Recomputes isFavorite from the set, so the flag and the icon agree.
                refreshFavoriteIcon();
            }
        }
    };

    /**
     * Highlights the tab whose id matches and clears the other four; an id that is none of them
     * clears all five. The context must be an Activity holding these views.
     */
    public static void selectTab(Context context, int id) {
        Activity activity = (Activity) context;
        ((StateTabText) activity.findViewById(R.id.tab1)).setState(R.id.tab1 == id);
        ((StateTabText) activity.findViewById(R.id.tab2)).setState(R.id.tab2 == id);
        ((StateTabText) activity.findViewById(R.id.tab3)).setState(R.id.tab3 == id);
        ((StateTabText) activity.findViewById(R.id.tab4)).setState(R.id.tab4 == id);
        ((StateTabText) activity.findViewById(R.id.tab5)).setState(R.id.tab5 == id);
    }

    /**
     * Like showFragment but with the caller's beacon index and no toPano flag; the matching tab is
     * highlighted after the replace is scheduled.
     */
    public static void switchFragment(Context context, Fragment fragment, int index, int tabId) {
        Bundle params = new Bundle();
        params.putInt(AppUiHelper.beacon, index);
        android.app.FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();
        fragment.setArguments(params);
        transaction.replace(R.id.content_frame, fragment);
        transaction.commitAllowingStateLoss();
        selectTab(context, tabId);
    }

    /**
     * Checks whether the current spot's panorama file exists and shows or hides tab5 to match. It
     * reads the static currentItem, so it needs onCreate to have run first.
     */
    public static boolean hasPanorama(Context context) {
        String storageDir = context.getString(R.string.app_s_name);
        PageDownloader storage = new PageDownloader(context, storageDir);
        boolean fileExists = new File(storage.fileFor(currentItem.panoImage).toString()).exists();
        ((StateTabText) ((Activity) context).findViewById(R.id.tab5)).setVisibility(fileExists ? View.VISIBLE : View.GONE);
        return fileExists;
    }

    /**
     * openPano is consumed here. Only the first fragment after opening with toPano true receives
     * true, and later tab switches pass false. sourceIndex is -1 when the intent had no beacon.
     */
    public void showFragment(Fragment fragment) {
        Bundle params = new Bundle();
        params.putInt(AppUiHelper.beacon, sourceIndex);
        params.putBoolean(AppUiHelper.toPano, openPano);
        openPano = false;
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        fragment.setArguments(params);
        transaction.replace(R.id.content_frame, fragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved,
        // where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Re-reads the spot at itemIndex from activeSpots before setting the favorite icon.
     */
    public void refreshFavoriteIcon() {
        GuideConfig config = GuideConfig.getInstance();
        currentItem = config.activeSpots.get(itemIndex);
        isFavorite = favorites.contains(currentItem.id);
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.ic_mark_a);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_mark_n);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Return values from listeners are ignored, and super still dispatches every event.
        for (TouchListener listener : touchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * When opened with subpage true, back goes to PageC once with the same beacon and index.
     * backToPageC is cleared, so a later back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (backToPageC) {
            backToPageC = false;
            Intent intent = new Intent();
            intent.setClass(this, PageC.class);
            intent.putExtra(AppUiHelper.beacon, sourceIndex);
            intent.putExtra(AppUiHelper.index, itemIndex);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_c);

        GuideConfig config = GuideConfig.getInstance();
        arguments = getIntent().getExtras();

        // Defaults: index 0, beacon -1, and subpage and toPano false.
        if (arguments != null) {
            itemIndex = arguments.getInt(AppUiHelper.index, 0);
            sourceIndex = arguments.getInt(AppUiHelper.beacon, -1);
            backToPageC = arguments.getBoolean(AppUiHelper.subpage, false);
            openPano = arguments.getBoolean(AppUiHelper.toPano, false);
        }

        // The index is taken as a position in activeSpots.
        currentItem = config.activeSpots.get(itemIndex);
        fileStorage = new PageDownloader(this, getString(R.string.app_s_name));

        titleText = (TextView) findViewById(R.id.title);
        favoriteButton = (ImageButton) findViewById(R.id.imageFavorite);
        tabFirst = (StateTabText) findViewById(R.id.tab1);
        tabSecond = (StateTabText) findViewById(R.id.tab2);
        tabThird = (StateTabText) findViewById(R.id.tab3);
        tabFourth = (StateTabText) findViewById(R.id.tab4);

        // The tab3 view is hidden when GPS is off, and the tab4 view when no beacon UUID is set.
        if (!GuideConfig.getInstance().gpsEnabled) {
            tabThird.setVisibility(View.GONE);
        }

        if (GuideConfig.getInstance().beaconUuid == null) {
            tabFourth.setVisibility(View.GONE);
        }

        tabFifth = (StateTabText) findViewById(R.id.tab5);
        tabFirst.setText(getString(R.string.pg_title_map));
        tabSecond.setText(getString(R.string.pg_title_image));
        tabThird.setText(getString(R.string.pg_title_pano));
        tabFourth.setText(getString(R.string.title_beacon_contents));
        tabFifth.setText(getString(R.string.pg_title_audio));
        // Hides tab5 when the spot has no panorama file.
        hasPanorama(this);

        backgroundImage = (ImageView) findViewById(R.id.imageViewBg);
        backButton = (ImageView) findViewById(R.id.imageBack);
        RelativeLayout adRoot = (RelativeLayout) findViewById(R.id.ad_view_root);
        BannerAd bannerAd = new BannerAd(this);
        View adView = bannerAd.createView();

        if (adView != null) {
            adRoot.addView(adView);
        } else {
            adRoot.setVisibility(View.GONE);
        }

        // BannerAd also places the logo or background image, resolving files through fileStorage.
        bannerAd.bindLogo(backgroundImage, fileStorage);
        titleText.setText(currentItem.name);

        // Favorites live in the private preferences file named by app_group, under the pageCMarks
        // key.
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_group), MODE_PRIVATE);
        // Works on a copy, because the set returned by getStringSet must not be modified.
        favorites = new HashSet(prefs.getStringSet(AppUiHelper.pageCMarks, new HashSet()));
        refreshFavoriteIcon();

        backButton.setOnClickListener(tabClickListener);
        tabFirst.setOnClickListener(tabClickListener);
        tabSecond.setOnClickListener(tabClickListener);
        tabThird.setOnClickListener(tabClickListener);
        tabFourth.setOnClickListener(tabClickListener);
        tabFifth.setOnClickListener(tabClickListener);
        favoriteButton.setOnClickListener(tabClickListener);
        // The first tab is highlighted by default. With openPano, the highlight moves to tab5
        // together with its fragment.
        tabFirst.setState(true);

        if (openPano) {
            selectTab(this, R.id.tab5);
            showFragment(MapPageFragment2.newInstance());
        } else {
            showFragment(MapPageFragment.newInstance());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Text size is reapplied on each resume, so a change made elsewhere shows on return.
        Option.applyTextSize(new Object[]{tabFirst, tabSecond, tabThird, tabFourth, tabFifth, titleText}, 1);
    }

    /**
     * Listeners added here receive every touch until removed.
     */
    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * The returned boolean is not used by dispatchTouchEvent.
     */
    public interface TouchListener {
        public boolean onTouch(MotionEvent ev);
    }
}
