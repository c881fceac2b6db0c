/*
 * Detail screen for the guide entry keyed "A". Four state tabs each swap a different fragment into
 * the content area, and every fragment gets the argument "key" = "A" so it can look up the same
 * entry. On create, tabs whose content is missing are hidden and the first available one is
 * selected. The fourth tab appears only when the panorama image file exists. Touch events go to
 * registered listeners before normal dispatch, and text sizes follow the setting kept by Option.
 */
package com.mellelix.dev3;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.guide.data.ButtonData;
import app.guide.data.GuideConfig;
import app.download.BannerAd;
import app.download.PageDownloader;
import app.map.GuideViewerFragment;
import app.map.MapFragment;
import app.map.MediaFragment;
import app.map.MediaPageFragment;

import com.mellelix.dev3.util.StateTabText;

import java.io.File;
import java.util.ArrayList;

public class PageA extends AppCompatActivity implements View.OnClickListener {
    private TextView titleText;

    private ImageView logoImage;
    private ImageView backButton;
    private StateTabText tabFirst, tabSecond, tabThird, tabFourth;
    private PageDownloader imageCache;

    private Bundle savedArgs;

    /**
     * Receives every touch event that reaches this activity; dispatchTouchEvent ignores the
     * returned boolean.
     */
    public interface TouchListener {
        boolean onTouch(MotionEvent event);
    }

    /**
     * Raw list filled only through addTouchListener, so every element can be cast back to
     * TouchListener.
     */
    private ArrayList touchListeners = new ArrayList();

    /**
     * Each tab click marks that tab selected and replaces the content with a new fragment
     * instance. Clicking the current tab again recreates its fragment.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.backButton_a:
                    onBackPressed();
                    break;
                case R.id.btn_txt:
                    selectTab(tabFirst);
                    showFragment(MediaPageFragment.newInstance());
                    break;
                case R.id.btn_3D_guide:
                    selectTab(tabSecond);
                    showFragment(GuideViewerFragment.newInstance());
                    break;
                case R.id.btn_3D_map:
                    selectTab(tabThird);
                    showFragment(MapFragment.newInstance());
                    break;
                case R.id.btn_pic:
                    selectTab(tabFourth);
                    showFragment(MediaFragment.newInstance());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hides tabs that have no content and picks the first tab that has some, in this order: an
     * existing HTML page file, then at least one picture name, then a position. Example: no HTML
     * file but two pictures gives iTab 1 and the guide viewer. If none qualify, nothing is
     * selected or shown. If entry "A" is not found, the method returns early and leaves all tabs
     * as laid out.
     */
    private void selectInitialTab() {
        GuideConfig c = GuideConfig.getInstance();
        ButtonData b = c.findButton("A");
        int iTab = -1;
        if (b == null)
            return;

        File f = new File(imageCache.fileFor(b.htmlPage).toString());
        if (!f.exists()) {
            tabFirst.setVisibility(View.GONE);
        } else {
            iTab = 0;
        }
        if (b.picNames.size() == 0) {
            tabSecond.setVisibility(View.GONE);
        } else if (iTab < 0) {
            iTab = 1;
        }
        if (b.position == null) {
            tabThird.setVisibility(View.GONE);
        } else if (iTab < 0) {
            iTab = 2;
        }
        // The fourth tab is never chosen here; refreshTabVisibility decides only whether it shows.
        switch (iTab) {
            case 0:
                selectTab(tabFirst);
                showFragment(MediaPageFragment.newInstance());
                break;
            case 1:
                selectTab(tabSecond);
                showFragment(GuideViewerFragment.newInstance());
                break;
            case 2:
                selectTab(tabThird);
                showFragment(MapFragment.newInstance());
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new argument bundle on each call and keeps the last one in savedArgs. The arguments
     * are attached before commit. commitAllowingStateLoss lets the swap run even after the
     * activity's state has been saved, in which case the change may be lost when the activity is
     * restored.
     */
    public void showFragment(Fragment frg) {
        savedArgs = new Bundle();
        savedArgs.putString("key", "A");
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.content, frg);
        frg.setArguments(savedArgs);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Only the tab passed in gets state true and the other three get false. A view that is none of
     * them clears all four.
     */
    void selectTab(StateTabText btn) {
        tabFirst.setState(btn == tabFirst);
        tabSecond.setState(btn == tabSecond);
        tabThird.setState(btn == tabThird);
        tabFourth.setState(btn == tabFourth);
    }

    /**
     * Shows the fourth tab only when the panorama image exists as a local file, and returns that
     * result.
     */
    public boolean refreshTabVisibility() {
        GuideConfig c = GuideConfig.getInstance();
        ButtonData b = c.findButton("A");
        boolean hasPano = new File(imageCache.fileFor(b.panoImage).toString()).exists();
        tabFourth.setVisibility(hasPano ? View.VISIBLE : View.GONE);
        return hasPano;
    }

    public void addTouchListener(TouchListener l) {
        touchListeners.add(l);
    }

    public void removeTouchListener(TouchListener l) {
        touchListeners.remove(l);
    }

    /**
     * Every listener sees the event first, in registration order, and then normal dispatch runs;
     * listener results never stop the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (Object o : touchListeners) {
            TouchListener l = (TouchListener) o;
            l.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_a);
        logoImage = (ImageView) findViewById(R.id.txt_logo2);
        titleText = (TextView) findViewById(R.id.txt_title2);
        tabFirst = (StateTabText) findViewById(R.id.btn_txt);
        tabSecond = (StateTabText) findViewById(R.id.btn_3D_guide);
        tabThird = (StateTabText) findViewById(R.id.btn_3D_map);
        tabFourth = (StateTabText) findViewById(R.id.btn_pic);
        tabFirst.setText(getString(R.string.doorplate_menu));
        tabSecond.setText(getString(R.string.three_d_menu));
        tabThird.setText(getString(R.string.map_menu));
        tabFourth.setText(getString(R.string.pano_menu));
        backButton = ((ImageView) findViewById(R.id.backButton_a));
        imageCache = new PageDownloader(this, getString(R.string.assets_image_dir));
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        BannerAd ad = new BannerAd(this);
        View adView = ad.createView();
        if (adView != null) {
            adLayout.addView(adView);
        } else {
            adLayout.setVisibility(View.GONE);
        }
        ad.bindLogo(logoImage, imageCache);
        titleText.setText(GuideConfig.getInstance().findButton("A").label);
        // Initial selection runs before the click listeners are attached and before
        // refreshTabVisibility, so the fourth tab's visibility is decided last.
        selectInitialTab();
        backButton.setOnClickListener(this.tabClickListener);
        tabFirst.setTabOnClickListener(this.tabClickListener);
        tabSecond.setTabOnClickListener(this.tabClickListener);
        tabThird.setTabOnClickListener(this.tabClickListener);
        tabFourth.setTabOnClickListener(this.tabClickListener);
        refreshTabVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies sizeKind 1 (base plus 9 sp, plus the stored offset) on each resume, so a size
        // changed in Option shows on return.
        Option.applyTextSize(new Object[] {
                titleText,
                tabFirst,
                tabSecond,
                tabThird,
                tabFourth
        }, 1);
    }
}
