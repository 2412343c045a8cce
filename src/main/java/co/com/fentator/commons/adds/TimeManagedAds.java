package co.com.fentator.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the app's ad network and decides when an interstitial may be shown: only after the user
 * did something that allows one, and at most once per minimum interval. The ad keys are the names
 * of string resources that hold the network's placement ids.
 */
public class TimeManagedAds implements AdsStatusListener {
    private static final String TAG = "TimeManagedAds";
    public static final long MIN_INTERSTITIAL_INTERVAL = TimeUnit.MINUTES.toMillis(2);
    private static final String[] ADS_KEYS = {"ADDS_DEFAULT_INTERSTITIAL", "ADDS_DEFAULT_BANNER"};

    private static TimeManagedAds instance;
    private Ads ads;
    private boolean enableAdsRewards = true;
    private boolean interstitialAllowed;
    private long lastInterstitialTime;
    private Set<String> createdInterstitials = new HashSet<String>();

    public static void initAdds(Context context) {
        instance = new TimeManagedAds();
        Map<String, String> adsIds = new HashMap<String, String>();
        for (String key : ADS_KEYS) {
            adsIds.put(key, GuiUtils.getStringResource(context, key));
        }
        instance.ads = new Unity3DAds().init(context, GuiUtils.getStringResource(context, "unity_ads_app_id"), adsIds, instance);
    }

    public static Ads getAds() {
        return instance.ads;
    }

    public static void setEnableAdsRewards(boolean enable) {
        instance.enableAdsRewards = enable;
    }

    public static void allowShowingInterstitial() {
        instance.interstitialAllowed = true;
    }

    /**
     * Shows the interstitial of this key when it was created and an allowance is pending outside
     * the minimum interval; showing it uses up the allowance.
     */
    static boolean showInterstitialIfAllowed(String adId) {
        long now = System.currentTimeMillis();
        if (!instance.interstitialAllowed || !instance.createdInterstitials.contains(adId)
                || now - instance.lastInterstitialTime < MIN_INTERSTITIAL_INTERVAL) {
            return false;
        }
        instance.interstitialAllowed = false;
        instance.lastInterstitialTime = now;
        instance.ads.showInterstitial();
        return true;
    }

    @Override
    public void onBannerShowError(View banner, String adId, Ads ads) {
        LogUtils.info(TAG, "Banner not shown: " + adId + " from " + ads.getName());
        banner.setVisibility(View.GONE);
    }

    @Override
    public void onInterstitialCreationSuccess(Activity activity, String adId, Ads ads) {
        createdInterstitials.add(adId);
    }

    @Override
    public void onInterstitialCreateError(Activity activity, String adId, Ads ads) {
        createdInterstitials.remove(adId);
    }

    @Override
    public void onVideoLoadSuccess(Activity activity, String adId, Ads ads) {
        if (!enableAdsRewards) {
            ads.destroyVideoReward(activity);
        }
    }

    @Override
    public void onVideoLoadError(Activity activity, String adId, Ads ads) {
        LogUtils.info(TAG, "Video not loaded: " + adId + " from " + ads.getName());
    }

    @Override
    public void onVideoRewarded() {
        LogUtils.info(TAG, "Ad finished");
    }
}
