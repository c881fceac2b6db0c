package app.download;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

import app.guide.data.GuideConfig;

/**
 * The guide's banner ad (first entry of GuideConfig.admobIds) and its logo picture.
 */
public class BannerAd {
    private Context context;

    public BannerAd(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the guide configures no banner id; callers then hide the ad container.
     */
    public View createView() {
        GuideConfig config = GuideConfig.getInstance();
        if (config.admobIds.isEmpty() || config.admobIds.get(0).length() == 0)
            return null;
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(config.admobIds.get(0));
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Shows the guide's caption.jpg, when it has been downloaded, in the image view.
     */
    public void bindLogo(ImageView imageView, PageDownloader downloader) {
        File imageFile = downloader.fileFor("caption.jpg");
        if (imageFile.exists())
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
    }
}
