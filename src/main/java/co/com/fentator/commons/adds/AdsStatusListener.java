package co.com.fentator.commons.adds;

import android.app.Activity;
import android.view.View;

/**
 * What an ad network reports back about the ads it was asked for.
 */
public interface AdsStatusListener {
    void onBannerShowError(View banner, String adId, Ads ads);

    void onInterstitialCreationSuccess(Activity activity, String adId, Ads ads);

    void onInterstitialCreateError(Activity activity, String adId, Ads ads);

    void onVideoLoadSuccess(Activity activity, String adId, Ads ads);

    void onVideoLoadError(Activity activity, String adId, Ads ads);

    void onVideoRewarded();
}
