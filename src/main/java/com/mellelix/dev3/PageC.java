/*
 * Screen with four tabs (a sorted list, a map, a 3D map and a camera AR view), each shown as a new
 * fragment in content_c. Configuration decides which tabs appear: without GPS the map and AR tabs
 * are hidden, AR is also hidden when LocationHelper reports it unavailable, and the 3D map tab is
 * hidden when no beacon UUID is set. The launching intent's beacon and index extras go into every
 * fragment's arguments. The list fragment is shown first.
 */
package com.mellelix.dev3;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.guide.data.GuideConfig;
import app.download.BannerAd;
import app.download.LocationHelper;
import app.download.PageDownloader;
import app.map.CameraArFragment;
import app.map.MapTabFragment;
import app.map.NearbyMapFragment;
import app.map.SortedListFragment;
import app.util.AppUiHelper;

import com.mellelix.dev3.util.StateTabText;

public class PageC extends AppCompatActivity {
    /**
     * Both default to -1 when the launching intent lacks the extra. They are read once in onCreate
     * and copied into each fragment's arguments.
     */
    private int sourceId = -1, sourceIndex = -1;
    private TextView titleText;
    private ImageView logoImage;
    private StateTabText tabFirst, tabSecond, tabThird, tabFourth;
    private ImageView backButton;
    private PageDownloader imageCache;

    /**
     * Tabs are identified by view id; each click selects that id and replaces the content with a
     * new fragment.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.backButton_c:
                    onBackPressed();
                    break;
                case R.id.btn_list_c:
                    selectTab(R.id.btn_list_c);
                    showFragment(SortedListFragment.newInstance());
                    break;
                case R.id.btn_map_c:
                    selectTab(R.id.btn_map_c);
                    showFragment(NearbyMapFragment.newInstance());
                    break;
                case R.id.btn_3D_map_c:
                    selectTab(R.id.btn_3D_map_c);
                    showFragment(MapTabFragment.newInstance());
                    break;
                case R.id.btn_ar_c:
                    selectTab(R.id.btn_ar_c);
                    showFragment(CameraArFragment.newInstance());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_c);
        imageCache = new PageDownloader(this, getString(R.string.assets_image_dir));
        sourceId = getIntent().getIntExtra(AppUiHelper.beacon, -1);
        sourceIndex = getIntent().getIntExtra(AppUiHelper.index, -1);
        titleText = (TextView) findViewById(R.id.txt_title_c);
        logoImage = (ImageView) findViewById(R.id.txt_logo_c);
        tabFirst = (StateTabText) findViewById(R.id.btn_list_c);
        tabSecond = (StateTabText) findViewById(R.id.btn_map_c);
        tabThird = (StateTabText) findViewById(R.id.btn_3D_map_c);
        tabFourth = (StateTabText) findViewById(R.id.btn_ar_c);
        tabFirst.setText(getString(R.string.near_by_list));
        tabSecond.setText(getString(R.string.map_menu));
        tabThird.setText(getString(R.string.three_d_map_menu));
        tabFourth.setText(getString(R.string.ar_menu));

        GuideConfig g = GuideConfig.getInstance();
        // Without GPS both location-based tabs go. With GPS, only the AR tab can still be dropped
        // if AR is unavailable.
        if (!g.gpsEnabled) {
            tabSecond.setVisibility(View.GONE);
            tabFourth.setVisibility(View.GONE);
        } else {
            if (!new LocationHelper(this).isArAvailable()) {
                tabFourth.setVisibility(View.GONE);
            }
        }
        // The 3D map tab depends on a beacon UUID alone, independent of the GPS check above.
        if (GuideConfig.getInstance().beaconUuid == null)
            tabThird.setVisibility(View.GONE);
        backButton = ((ImageView) findViewById(R.id.backButton_c));
        getExternalFilesDir(getString(R.string.assets_image_dir)).toString();
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        BannerAd ad = new BannerAd(this);
        View adView = ad.createView();
        if (adView != null) {
            adLayout.addView(adView);
        } else {
            adLayout.setVisibility(View.GONE);
        }
        ad.bindLogo(logoImage, imageCache);

        // Title is the label of entry "C".
        titleText.setText(GuideConfig.getInstance().findButton("C").label);
        backButton.setOnClickListener(this.clickListener);
        tabSecond.setOnClickListener(this.clickListener);
        tabFirst.setOnClickListener(this.clickListener);
        tabThird.setOnClickListener(this.clickListener);
        tabFourth.setOnClickListener(this.clickListener);
        // The list tab is never hidden, so its fragment is shown on every create.
        showFragment(SortedListFragment.newInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies sizeKind 1 and the stored offset to the tabs and title on each resume, so a size
        // set in Option takes effect here.
        Option.applyTextSize(new Object[] {
                tabFirst,
                tabSecond,
                tabThird,
                titleText,
                tabFourth
        }, 1);
    }
    /**
     * The beacon extra goes out under the beacon key and the index extra under the gps key.
     * commitAllowingStateLoss lets the replace run after state is saved, at the cost of losing it
     * on restore.
     */
    public void showFragment(Fragment frg) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Bundle savedArgs = new Bundle();
        savedArgs.putInt(AppUiHelper.beacon, sourceId);
        savedArgs.putInt(AppUiHelper.gps, sourceIndex);
        frg.setArguments(savedArgs);
        ft.replace(R.id.content_c, frg);
        ft.commitAllowingStateLoss();
    }

    /**
     * Compares against view ids rather than tab objects; an id matching no tab clears all four.
     */
    void selectTab(int btn) {
        tabFirst.setState(btn == R.id.btn_list_c);
        tabSecond.setState(btn == R.id.btn_map_c);
        tabThird.setState(btn == R.id.btn_3D_map_c);
        tabFourth.setState(btn == R.id.btn_ar_c);
    }

}
