/*
 * Robolectric tests of remote model updates. The local server serves an updates index whose entry
 * for the extractor model lies ahead in time, and a product page with two prices that show which
 * model read it. check clears the entry's status, runs UrlChecker, waits until the check ends, and
 * returns the text the extractor took. newStart clears the static model manager and the updates
 * index, so the next check loads its model as on a fresh start. A downloaded model must be used at
 * once and kept for the next start, and the current one must stay when the download fails or names
 * an unrelated class.
 */
package co.com.fentator.commons.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.LocalServer;
import com.fentator.webmonitor_amz.TestSupport;
import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.model.UrlEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue 10 part 2: the Amazon model is refreshed from the resource server and kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class ModelUpdateTest {
    private static final String SERVER = "/example-owner/app-resources/master/";
    private static final String MODEL = SERVER + "url-checker/amazon-extractor-2.json";
    private static final String PAGE = "/amazon/dp/N1";

    @Before
    public void setUp() {
        LocalServer.reset();
        TestSupport.grantAll();
        // The index time for the model lies ahead, so the model file it names counts as newer than
        // the one the app has.
        LocalServer.page(SERVER + "versions/updates-index.json", "{\"amazon-extractor-2.json\": \"2030-01-01 00:00:00\"}");
        // The shipped model reads the first price, $4.00, while the served model's pattern reads
        // the new-price element, $7.00.
        LocalServer.page(PAGE, "<html><span id=\"priceblock_ourprice\">$4.00</span><b id=\"new-price\">$7.00</b></html>");
    }

    private static String check(final UrlEntry entry) {
        entry.setStatus(null);
        UrlChecker.getInstance().check(entry, null);
        TestSupport.idleUntil(() -> entry.getStatus() != null && !entry.isChecking());
        return ContentExtractor.getContentExtractor(TestSupport.app()).getCurrentValidationText(TestSupport.app(), entry);
    }

    /** Waits for the model downloads, which run one after another on AsyncTask's serial executor. */
    private static void awaitDownloads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind the downloads on the same serial executor, so it runs
        // only after they finish; await gives up after 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(60, TimeUnit.SECONDS);
        TestSupport.idle();
    }

    private static void newStart() throws Exception {
        Field field = ContentExtractor.class.getDeclaredField("amazonModelManager");
        field.setAccessible(true);
        field.set(null, null);
        RemoteModelManager.updatesIndex = null;
    }

    @Test
    public void newerModelIsDownloadedUsedAndKeptForTheNextStart() throws Exception {
        LocalServer.page(MODEL, "{\"object-type\": \"com.fentator.contentExtractor.AmazonContentExtractor\","
                + " \"priceRegexs\": [\"id=\\\"new-price\\\">([^<]+)<\"], \"iconRegexs\": []}");
        UrlEntry entry = TestSupport.store("Kettle", LocalServer.url(PAGE));

        // The first check still reads with the current model, and once the downloads finish the
        // same entry reads the new price.
        assertEquals("$4.00", check(entry));
        awaitDownloads();
        assertEquals("$7.00", check(entry));

        // With the model gone from the server and the static state cleared, the $8.00 on the
        // changed page can only be read by the kept model.
        LocalServer.remove(MODEL);
        newStart();
        LocalServer.page(PAGE, "<b id=\"new-price\">$8.00</b>");
        assertEquals("$8.00", check(entry));
    }

    @Test
    public void failingDownloadKeepsTheCurrentModel() throws Exception {
        UrlEntry entry = TestSupport.store("Kettle", LocalServer.url(PAGE));
        Object model = ContentExtractor.getContentExtractor(TestSupport.app());
        awaitDownloads();

        assertSame(model, ContentExtractor.getContentExtractor(TestSupport.app()));
        assertEquals("$4.00", check(entry));
    }

    @Test
    public void modelNamingAnUnrelatedClassIsRefusedAndTheShippedModelKept() throws Exception {
        LocalServer.page(MODEL, "{\"object-type\": \"java.util.ArrayList\"}");
        // Reuses the failing-download checks: a model whose object type is a list class must leave
        // the same extractor object in place, still reading $4.00.
        failingDownloadKeepsTheCurrentModel();
    }

    @Test
    public void nullValuesInArraysAndObjectsAreReadAsNull() throws Exception {
        Object model = new JsonModelReader(TestSupport.app(), "versions", "updates-index.json")
                .parse(new ByteArrayInputStream("{\"a\": [null, \"x\"], \"b\": null}".getBytes()));
        // JSON nulls inside an array and as an object value come back as Java nulls, which
        // String.valueOf prints as null.
        assertEquals("{a=[null, x], b=null}", String.valueOf(model));
    }
}
