/*
 * Robolectric tests of interstitial timing in the list and edit screens, of the banner and
 * rewarded-video setup, and of how Unity3DAds turns the network's callbacks into listener calls.
 * openList stores one entry, opens the list screen and wraps the UnityAds static listener so that
 * each onUnityAdsStart is counted in adsStarted, which shownAds returns. The fields of
 * TimeManagedAds are reached by reflection, either to read its state or to move its last
 * interstitial time back.
 */
package co.com.fentator.commons.adds;

import static com.fentator.webmonitor_amz.TestSupport.idle;
import static com.fentator.webmonitor_amz.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.EditURLsActivity;
import com.fentator.webmonitor_amz.ListUrlsActivity;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.TestSupport;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private ActivityController<ListUrlsActivity> list;
    private int adsStarted;

    @Test
    public void rowTapAllowsOneInterstitialPerInterval() throws Exception {
        openList();
        assertEquals(0, shownAds());

        // A row tap grants the allowance, and pausing and resuming the list screen is what offers
        // the interstitial, so exactly one ad starts.
        tapRow();
        refresh();
        assertEquals(1, shownAds());
        refresh();
        assertEquals("no new allowance", 1, shownAds());

        // The second tap grants a new allowance, but less than MIN_INTERSTITIAL_INTERVAL has
        // passed since the first ad, so no ad is shown.
        tapRow();
        refresh();
        assertEquals("inside the interval", 1, shownAds());
        Field last = field("lastInterstitialTime");
        // Moving the last show time back by one full interval makes now at least that far past it.
        // The allowance from the second tap is still pending, so the next refresh shows a second
        // ad.
        last.setLong(instance(), last.getLong(instance()) - TimeManagedAds.MIN_INTERSTITIAL_INTERVAL);
        refresh();
        assertEquals(2, shownAds());
    }

    @Test
    public void editScreenShowsInterstitialWhenContentDialogCloses() throws Exception {
        UrlEntry entry = openList();
        Method base = ContentExtractor.class.getDeclaredMethod("getFileBase", Context.class, UrlEntry.class);
        base.setAccessible(true);
        // Writes a page file at the path ContentExtractor.getFileBase gives for this entry, plus
        // .html, so the edit screen has saved content for the entry.
        Files.write(Paths.get(base.invoke(ContentExtractor.getContentExtractor(TestSupport.app()),
                TestSupport.app(), entry) + ".html"), "<p>1</p>".getBytes());
        tapRow();
        Intent edit = shadowOf(TestSupport.app()).getNextStartedActivity();
        // Copies the entry's check id into PARAM_SHOW_CONTENT on the intent the row tap started,
        // so the edit screen opens with its content dialog.
        edit.putExtra("PARAM_SHOW_CONTENT", edit.getStringExtra("PARAM_CHECK_ID"));
        Robolectric.buildActivity(EditURLsActivity.class, edit).setup();
        idle();

        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(1, shownAds());
    }

    @Test
    public void bannerErrorHidesAdViewAndNoRewardedVideo() throws Exception {
        openList();

        // The test expects the banner to fail here, and onBannerShowError hides the ad view in
        // response.
        assertEquals(View.GONE, list.get().findViewById(R.id.adView).getVisibility());
        assertFalse(field("enableAdsRewards").getBoolean(instance()));
        // A null originalVideoKey is taken to mean that no rewarded video was created.
        Field videoKey = Unity3DAds.class.getDeclaredField("originalVideoKey");
        videoKey.setAccessible(true);
        assertNull(videoKey.get(TimeManagedAds.getAds()));
    }

    @Test
    public void unityReportsTheConfiguredPlacementsAndRewardsOnlyACompletedVideo() throws Exception {
        List<String> calls = new ArrayList<>();
        Map<String, String> ids = new HashMap<>();
        ids.put("VIDEO", "rewarded-placement");
        ids.put("INTERSTITIAL", "interstitial-placement");
        // The proxy listener records each callback's name, followed by its second argument (the ad
        // key) when there are arguments, so onVideoRewarded is recorded by name alone.
        Ads ads = new Unity3DAds().init(TestSupport.app(), "game", ids, (AdsStatusListener) Proxy.newProxyInstance(
                AdsStatusListener.class.getClassLoader(), new Class<?>[]{AdsStatusListener.class},
                (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : " " + args[1]))));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ads.createVideoReward(activity, "VIDEO");
        IUnityAdsListener network = network();

        // The assertion below requires, in order: a load success for VIDEO when the configured
        // rewarded placement is ready, a second one when a placement named video is ready, no call
        // for the interstitial show or the skipped video, onVideoRewarded after showVideoReward,
        // and a load error for VIDEO on the network error.
        network.onUnityAdsReady("rewarded-placement");
        network.onUnityAdsReady("video");
        UnityAds.show(activity, "interstitial-placement");
        network.onUnityAdsFinish("rewarded-placement", UnityAds.FinishState.SKIPPED);
        ads.showVideoReward("reward");
        network.onUnityAdsError(UnityAds.UnityAdsError.INTERNAL_ERROR, "no fill");
        assertEquals(Arrays.asList("onVideoLoadSuccess VIDEO", "onVideoLoadSuccess VIDEO", "onVideoRewarded",
                "onVideoLoadError VIDEO"), calls);
    }

    private UrlEntry openList() throws Exception {
        UrlEntry entry = store("Kettle", "http://127.0.0.1/amazon/dp/K1");
        list = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        IUnityAdsListener network = network();
        // counts the ads that the network starts to show
        networkField().set(null, Proxy.newProxyInstance(IUnityAdsListener.class.getClassLoader(),
                new Class<?>[]{IUnityAdsListener.class}, (proxy, method, args) -> {
                    adsStarted += "onUnityAdsStart".equals(method.getName()) ? 1 : 0;
                    // Every call is passed on to the original listener, so Unity3DAds still
                    // receives the network's callbacks while starts are counted.
                    return method.invoke(network, args);
                }));
        return entry;
    }

    private static IUnityAdsListener network() throws Exception {
        return (IUnityAdsListener) networkField().get(null);
    }

    private static Field networkField() throws Exception {
        Field field = UnityAds.class.getDeclaredField("listener");
        field.setAccessible(true);
        return field;
    }

    private void tapRow() {
        ListView rows = (ListView) list.get().findViewById(R.id.check_url_list);
        // Runs the list's item click listener for the first row at position 0, as a user tap
        // would.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }

    private void refresh() {
        // Pausing and resuming re-runs the screen's lifecycle callbacks, and idle then runs the
        // work they posted.
        list.pause().resume();
        idle();
    }

    private int shownAds() {
        return adsStarted;
    }

    private static Object instance() throws Exception {
        return field("instance").get(null);
    }

    private static Field field(String name) throws Exception {
        Field field = TimeManagedAds.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
