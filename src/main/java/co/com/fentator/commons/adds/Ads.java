/*
 * Lets TimeManagedAds drive an ad network through one contract: init returns the configured
 * network, which reports its results to the given listener. The create methods prepare an
 * interstitial or a rewarded video for an activity, and TimeManagedAds only shows an interstitial
 * whose creation was reported.
 */
package co.com.fentator.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * An ad network: banners, interstitials and rewarded videos, addressed by the app's ad keys.
 */
public interface Ads {
    Ads init(Context context, String appId, Map<String, String> adsIds, AdsStatusListener adsStatusListener);

    void showBanner(View banner, String adId);

    void hideBanner();

    void destroyBanner();

    void createInterstitial(Activity activity, String adId);

    void showInterstitial();

    void destroyInterstitial();

    void createVideoReward(Activity activity, String adId);

    void showVideoReward(String rewardId);

    void pauseVideoReward(Activity activity);

    void resumeVideoReward(Activity activity);

    void destroyVideoReward(Activity activity);

    String getName();
}
