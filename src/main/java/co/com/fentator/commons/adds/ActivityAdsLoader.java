/*
 * Collects one activity's ad settings through chained setters and then drives the shared
 * TimeManagedAds. execute asks the network to create the interstitial, checkAndShowBanner shows
 * the banner in its view, and checkAndShowInterstitial counts down the initial chances before
 * passing each later one to the allowance and interval check. The setters must run before these
 * calls, and TimeManagedAds.initAdds before any of them, since getAds reads its instance. An unset
 * interstitial id makes both interstitial methods do nothing.
 */
package co.com.fentator.commons.adds;

import android.app.Activity;
import android.view.View;

/**
 * Creates and shows the ads of one activity through the app's TimeManagedAds. The first
 * initialComponents interstitial chances pass without an ad, while the screen loads.
 */
public class ActivityAdsLoader {
    private final Activity activity;
    private String interstitialId;
    private int bannerViewId;
    private String bannerId;
    private int initialComponents;

    public ActivityAdsLoader(Activity activity) {
        this.activity = activity;
    }

    public ActivityAdsLoader setInterstitialId(String interstitialId) {
        this.interstitialId = interstitialId;
        return this;
    }

    public ActivityAdsLoader setBannerInfo(int bannerViewId, String bannerId) {
        this.bannerViewId = bannerViewId;
        this.bannerId = bannerId;
        return this;
    }

    public ActivityAdsLoader setInitialComponents(int initialComponents) {
        this.initialComponents = initialComponents;
        return this;
    }

    public void execute() {
        if (interstitialId != null) {
            TimeManagedAds.getAds().createInterstitial(activity, interstitialId);
        }
    }

    public void checkAndShowBanner() {
        // With no banner id the view is not looked up at all, and a view id that finds nothing
        // also skips the banner.
        View banner = bannerId == null ? null : activity.findViewById(bannerViewId);
        if (banner != null) {
            TimeManagedAds.getAds().showBanner(banner, bannerId);
        }
    }

    public void checkAndShowInterstitial() {
        if (interstitialId == null) {
            return;
        }
        // Example: with initialComponents 2, the first two calls only count it down to 0, and the
        // third reaches showInterstitialIfAllowed.
        if (initialComponents > 0) {
            initialComponents--;
            return;
        }
        TimeManagedAds.showInterstitialIfAllowed(interstitialId);
    }
}
