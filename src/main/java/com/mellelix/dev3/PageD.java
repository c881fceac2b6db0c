/*
 * Shows the guide's reference links as tabbed lists, with a header, a banner ad and four image
 * buttons, all driven by the shared GuideConfig instance. onCreate builds one StateTabText per
 * reference group, wires the listeners, and ends with refreshList, which fills the ListView from
 * the group at selectedTab. Tapping a tab moves the highlight and the selection, then rebuilds the
 * adapter. Tapping a row or an image button lays a full-screen WebView over the content. The list
 * adapter, the ad logo and the button images all share the PageDownloader in fileStore, so
 * onCreate creates it before any of them.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellelix.dev3.util.StateTabText;

import java.util.ArrayList;
import java.util.List;

import app.download.BannerAd;
import app.download.IconListAdapter;
import app.download.PageDownloader;

import app.guide.data.ButtonData;
import app.guide.data.GuideConfig;
import app.guide.data.RefGroup;

public class PageD extends AppCompatActivity {

    private ListView listView;
    private ListAdapter adapter;
    /**
     * Created in onCreate from the guide folder string and handed to the adapter, the ad logo and
     * the button drawables.
     */
    private PageDownloader fileStore;
    Context webContext;
    private ImageView adImage;
    private ImageView backButton;
    private LinearLayout tabBar;
    /**
     * Holds the StateTabText views in the order of GuideConfig refs; it is a raw List, so
     * tabClickListener casts it back.
     */
    private List tabs;
    private TextView titleView;
    /**
     * Position in GuideConfig refs of the group being shown; the tab whose tag equals it is
     * highlighted, starting with the first group.
     */
    private int selectedTab = 0;
    ImageView tabImage0;
    ImageView tabImage1;
    ImageView tabImage2;
    ImageView tabImage3;

    /**
     * Builds a fresh adapter on each call instead of changing the old one's data, so the list
     * follows selectedTab. It needs fileStore and listView to be set, which onCreate does before
     * its final call here.
     */
    private void refreshList() {
        adapter = new IconListAdapter(this, GuideConfig.getInstance().refs.get(selectedTab).refs, fileStore);
        listView.setAdapter(adapter);
    }

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            for (StateTabText tt : (List<StateTabText>) tabs) {
                // Only the tab whose tag equals the clicked view's tag turns on. For example,
                // clicking the tab tagged 2 sets true on that tab and false on every other tab.
                tt.setState(((Integer) tt.getTag()).intValue() == ((Integer) v.getTag()).intValue());
            }
            // The tag holds the group's index, which is then used as a position in refs, so each
            // group's index must match its place in that list.
            selectedTab = (Integer) v.getTag();
            refreshList();
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Uses the activity stored as webContext in onCreate. addContentView stacks the
            // WebView over the existing layout, which stays underneath.
            WebView webView = new WebView(webContext);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            // position is the tapped row in the current adapter, which lists the refs of the
            // selected group, so the same two indexes pick the URL.
            webView.loadUrl(GuideConfig.getInstance().refs.get(selectedTab).refs.get(position).url);
            addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    };

    /**
     * index picks a label from the fourth entry in buttons, and that label text is loaded as the
     * URL. An index at or past the label count, or an empty label, does nothing; with three
     * labels, for example, index 3 is ignored.
     */
    void openExternalLink(int index) {
        ButtonData button = GuideConfig.getInstance().buttons.get(3);
        if (index < button.labels.size() && button.labels.get(index).length() > 0) {
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(button.labels.get(index));
            addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            // The back arrow and the four tab images share this listener. The view id decides the
            // action, and each image maps to the same index in openExternalLink.
            switch (view.getId()) {
                case R.id.img_header_back:
                    onBackPressed();
                    break;
                case R.id.tabImage0:
                    openExternalLink(0);
                    break;
                case R.id.tabImage1:
                    openExternalLink(1);
                    break;
                case R.id.tabImage2:
                    openExternalLink(2);
                    break;
                case R.id.tabImage3:
                    openExternalLink(3);
                    break;
            }
        }
    };

    /**
     * An image gets a state-list background and a click listener only when the config gives png
     * names for its slot. With null, it keeps the selector_tab background set in onCreate and gets
     * no listener. The tabImage fields must be found before this runs, as onCreate does.
     */
    void loadTabImages() {

        ButtonData button = GuideConfig.getInstance().buttons.get(3);

        String[] pngNames = button.getPngNames(0);
        if (pngNames != null) {
            tabImage0.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
            tabImage0.setOnClickListener(buttonClickListener);
        }
        pngNames = button.getPngNames(1);
        if (pngNames != null) {
            tabImage1.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
            tabImage1.setOnClickListener(buttonClickListener);
        }
        pngNames = button.getPngNames(2);
        if (pngNames != null) {
            tabImage2.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
            tabImage2.setOnClickListener(buttonClickListener);
        }
        pngNames = button.getPngNames(3);
        if (pngNames != null) {
            tabImage3.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
            tabImage3.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_ref);
        // Must exist before the adapter, the ad logo and loadTabImages use it.
        fileStore = new PageDownloader(this, getString(R.string.guideDir));
        webContext = this;
        titleView = (TextView) findViewById(R.id.txt_header_title);
        adImage = (ImageView) findViewById(R.id.imageRefAd);
        listView = (ListView) findViewById(R.id.listViewRef);
        backButton = (ImageView) findViewById(R.id.img_header_back);
        tabBar = (LinearLayout) findViewById(R.id.linlay_ref_tab_bar);
        // Zero width with weight 1 splits the tab bar evenly among the groups.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        param.weight = 1.0f;
        param.setMargins(0, 0, 0, 0);
        tabs = new ArrayList();
        for (RefGroup refGroup : GuideConfig.getInstance().refs) {
            StateTabText tabText = new StateTabText(this);
            tabText.setText(refGroup.label);
            tabText.setTag(refGroup.index);
            // Only the group whose index equals selectedTab, which starts at 0, begins
            // highlighted.
            tabText.setState(refGroup.index == selectedTab);
            tabText.setTabOnClickListener(tabClickListener);
            tabText.setLayoutParams(param);
            tabBar.addView(tabText);
            tabs.add(tabText);
        }
        Option.applyTextSize(tabs.toArray(), 1);
        // Ads
        RelativeLayout layout = findViewById(R.id.adBannerContainerLayout);
        BannerAd ad = new BannerAd(this);
        View adView = ad.createView();
        // When the banner gives no view, its container is set to GONE so it takes no space.
        if (adView != null) {
            layout.addView(adView);
        } else {
            layout.setVisibility(View.GONE);
        }
        ad.bindLogo(adImage, fileStore);

        listView.setOnItemClickListener(itemClickListener);

        backButton.setOnClickListener(buttonClickListener);
        // The header title is the label of the button found with the key "D".
        titleView.setText(GuideConfig.getInstance().findButton("D").label);

        tabImage0 = findViewById(R.id.tabImage0);
        tabImage1 = findViewById(R.id.tabImage1);
        tabImage2 = findViewById(R.id.tabImage2);
        tabImage3 = findViewById(R.id.tabImage3);

        // Default background, kept by any image that loadTabImages leaves without png names.
        tabImage0.setBackgroundResource(R.drawable.selector_tab);
        tabImage1.setBackgroundResource(R.drawable.selector_tab);
        tabImage2.setBackgroundResource(R.drawable.selector_tab);
        tabImage3.setBackgroundResource(R.drawable.selector_tab);

        tabImage0.setScaleType(ImageView.ScaleType.FIT_XY);
        tabImage1.setScaleType(ImageView.ScaleType.FIT_XY);
        tabImage2.setScaleType(ImageView.ScaleType.FIT_XY);
        tabImage3.setScaleType(ImageView.ScaleType.FIT_XY);

        loadTabImages();

        // region Back
        findViewById(R.id.linlay_header_back).setOnClickListener(new View.OnClickListener() {
            // The whole back area closes the activity with finish, while the arrow alone goes
            // through onBackPressed in buttonClickListener.
            public void onClick(View view) {
                finish();
            }
        });
        // endregion

        refreshList();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the text-size option to the title each time the activity resumes; the tabs get
        // it only once, in onCreate.
        Option.applyTextSize(new Object[]{titleView}, 1);
    }
}
