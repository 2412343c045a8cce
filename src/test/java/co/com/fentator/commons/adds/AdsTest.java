package co.com.fentator.commons.adds;

import static com.fentator.webmonitor_amz.TestSupport.idle;
import static com.fentator.webmonitor_amz.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private ActivityController<ListUrlsActivity> list;

    @Test
    public void rowTapAllowsOneInterstitialPerInterval() throws Exception {
        openList();
        assertEquals(0, shownAds());

        tapRow();
        refresh();
        assertEquals(1, shownAds());
        refresh();
        assertEquals("no new allowance", 1, shownAds());

        tapRow();
        refresh();
        assertEquals("inside the interval", 1, shownAds());
        Field last = field("lastInterstitialTime");
        last.setLong(instance(), last.getLong(instance()) - TimeManagedAds.MIN_INTERSTITIAL_INTERVAL);
        refresh();
        assertEquals(2, shownAds());
    }

    @Test
    public void editScreenShowsInterstitialWhenContentDialogCloses() throws Exception {
        UrlEntry entry = openList();
        Method base = ContentExtractor.class.getDeclaredMethod("getFileBase", Context.class, UrlEntry.class);
        base.setAccessible(true);
        Files.write(Paths.get(base.invoke(ContentExtractor.getContentExtractor(TestSupport.app()),
                TestSupport.app(), entry) + ".html"), "<p>1</p>".getBytes());
        tapRow();
        Intent edit = shadowOf(TestSupport.app()).getNextStartedActivity();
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

        assertEquals(View.GONE, list.get().findViewById(R.id.adView).getVisibility());
        assertFalse(field("enableAdsRewards").getBoolean(instance()));
        Field videoKey = Unity3DAds.class.getDeclaredField("originalVideoKey");
        videoKey.setAccessible(true);
        assertNull(videoKey.get(TimeManagedAds.getAds()));
    }

    private UrlEntry openList() {
        UrlEntry entry = store("Kettle", "http://127.0.0.1/amazon/dp/K1");
        list = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        return entry;
    }

    private void tapRow() {
        ListView rows = (ListView) list.get().findViewById(R.id.check_url_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }

    private void refresh() {
        list.pause().resume();
        idle();
    }

    private static int shownAds() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TimeManagedAds")) {
            count += "Ad finished".equals(item.msg) ? 1 : 0;
        }
        return count;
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
