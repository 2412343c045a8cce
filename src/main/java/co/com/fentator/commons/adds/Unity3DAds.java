/*
 * Adapts the Unity Ads SDK to the app's Ads interface, where only interstitials and rewarded
 * videos are supported. init stores the Unity app id, a map from the caller's ad keys to Unity
 * placement ids, and the status listener, so it must run before anything else. Each create call
 * remembers the activity and key, starts the SDK once, and reports success right away if the
 * placement is ready; otherwise videoAdListener reports it later. The show methods reuse the
 * activity and key from the most recent create call, so a create must come first.
 */
package co.com.fentator.commons.adds;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import co.com.fentator.commons.utils.LogUtils;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class Unity3DAds implements Ads {
    private static final String TAG = "Unity3DAds";
    /**
     * Shared by interstitials and videos, so the most recent create call decides which activity
     * both show methods use.
     */
    private Activity originalActivity;
    /**
     * Caller-side key, looked up in adsIds to get the placement id; null until createInterstitial
     * runs.
     */
    private String originalInterstitialKey;
    private String originalVideoKey;
    private String appId;
    private Map<String, String> adsIds;
    private AdsStatusListener adsStatusListener;

    @Override
    public Ads init(Context context, String appId, Map<String, String> adsIds, AdsStatusListener adsStatusListener) {
        this.appId = appId;
        this.adsIds = adsIds;
        this.adsStatusListener = adsStatusListener;

        return this;
    }

    /**
     * Later calls skip initialization, so SDK callbacks keep going to the videoAdListener
     * registered on the first call.
     */
    private void checkAndInitialize(Activity activity) {
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(activity, appId, videoAdListener);
        }
    }

    @Override
    public void showBanner(View banner, String adId) {
        // Banners are not handled here, so an error is reported at once and the view is never
        // touched.
        adsStatusListener.onBannerShowError(banner, adId, this);
    }

    @Override
    public void hideBanner() {

    }

    @Override
    public void destroyBanner() {

    }

    @Override
    public void createInterstitial(Activity activity, String adId) {
        this.originalActivity = activity;
        this.originalInterstitialKey = adId;
        checkAndInitialize(activity);

        // If the placement is not ready yet, nothing is reported here and success arrives later
        // through onUnityAdsReady.
        if (UnityAds.isReady(adsIds.get(originalInterstitialKey))) {
            adsStatusListener.onInterstitialCreationSuccess(originalActivity, originalInterstitialKey, this);
        }
    }

    @Override
    public void showInterstitial() {
        // When the placement is not ready this returns silently, with no error callback.
        if (UnityAds.isReady(adsIds.get(originalInterstitialKey))) {
            UnityAds.show(originalActivity, adsIds.get(originalInterstitialKey));
        }
    }

    @Override
    public void destroyInterstitial() {

    }

    @Override
    public void createVideoReward(Activity activity, String adId) {
        this.originalActivity = activity;
        this.originalVideoKey = adId;
        checkAndInitialize(activity);

        if (UnityAds.isReady(adsIds.get(originalVideoKey))) {
            adsStatusListener.onVideoLoadSuccess(originalActivity, originalVideoKey, this);
        }
    }

    @Override
    public void showVideoReward(String rewardId) {
        if (UnityAds.isReady(adsIds.get(originalVideoKey))) {
            UnityAds.show(originalActivity, adsIds.get(originalVideoKey));
        }
    }

    @Override
    public void pauseVideoReward(Activity activity) {

    }

    @Override
    public void resumeVideoReward(Activity activity) {

    }

    @Override
    public void destroyVideoReward(Activity activity) {

    }

    @Override
    public String getName() {
        return "Unity3D";
    }

    /**
     * Maps SDK callbacks back to the caller's keys by comparing placement ids from adsIds.
     */
    private IUnityAdsListener videoAdListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String zoneId) {
            // The video placement is checked first, so if both keys map to the same placement only
            // video success is reported.
            if (zoneId.equals(adsIds.get(originalVideoKey))) {
                adsStatusListener.onVideoLoadSuccess(originalActivity, originalVideoKey, Unity3DAds.this);
            } else if (zoneId.equals(adsIds.get(originalInterstitialKey))) {
                adsStatusListener.onInterstitialCreationSuccess(originalActivity, originalInterstitialKey, Unity3DAds.this);
            }
        }

        @Override
        public void onUnityAdsStart(String zoneId) {

        }

        @Override
        public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState) {
            // Only a completed view of the video placement grants the reward; skipped or failed
            // views report nothing.
            if (finishState == UnityAds.FinishState.COMPLETED && zoneId.equals(adsIds.get(originalVideoKey))) {
                adsStatusListener.onVideoRewarded();
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            LogUtils.info(TAG, "Error loading ads. " + error + " " + message);
            // The SDK error names no placement, so a load error is reported for every kind created
            // so far, both when both keys are set.
            if (originalVideoKey != null) {
                adsStatusListener.onVideoLoadError(originalActivity, originalVideoKey, Unity3DAds.this);
            }
            if (originalInterstitialKey != null) {
                adsStatusListener.onInterstitialCreateError(originalActivity, originalInterstitialKey, Unity3DAds.this);
            }
        }
    };
}
