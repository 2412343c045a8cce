/*
 * Robolectric tests of the list screen's export and import menu items, driven through the file
 * picker dialog against entries in the app's store and files in the app's folder. setUp starts the
 * local server and a resumed ListUrlsActivity. Each test opens a picker with openPicker, reads its
 * rows with listed and clicks one with tap, and each of these steps idles the main looper so
 * posted work runs. Outcomes are read from the latest toast and from the store through names,
 * which sorts the names so the store's own order does not matter.
 */
package com.fentator.webmonitor_amz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.data.CheckFileHandler;
import com.fentator.webmonitor_amz.model.UrlEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import co.com.fentator.commons.utils.StoragePaths;

/** J11/J12: import and export of entries through the list screen's menu and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * The app's folder on external storage: pickers open here and the tests write their files
     * here.
     */
    private File folder;
    private ListUrlsActivity activity;

    @Before
    public void setUp() {
        // Starts the local server if needed and clears its pages, so entry URLs built with
        // LocalServer.url point at a listening port.
        LocalServer.reset();
        // Granted before the activity is built, so its start already sees both grants.
        TestSupport.grantAll();
        // The app's folder on external storage, as a device that ran the app has it.
        folder = new File(StoragePaths.getAppFolderPath(TestSupport.app()));
        folder.mkdirs();
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
    }

    @Test
    public void exportedEntriesComeBackOnImport() throws Exception {
        TestSupport.store("Kettle", LocalServer.url("/amazon/dp/K1"));
        TestSupport.store("Toaster", LocalServer.url("/amazon/dp/T1"));

        new File(folder, "backups").mkdirs();
        // A plain file in the folder, so the listing check below shows that the export picker
        // leaves files out.
        write("notes.txt", "a note");

        AlertDialog picker = openPicker(R.id.export_to_file);
        assertEquals("[.., backups]", listed(picker).toString()); // a target folder: no files
        // The positive button exports into the folder the picker currently shows, here the app
        // folder.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Only names made of eight digits, an underscore, six digits and -export.txt count, so
        // notes.txt and backups are not matched.
        File[] exports = folder.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}-export\\.txt"));
        assertEquals(1, exports.length);
        List<String> lines = Files.readAllLines(exports[0].toPath());
        assertEquals(2, lines.size());
        // One line per stored entry, each in the check;... form that the import reads.
        assertTrue(lines.get(0).startsWith("check;") && lines.get(1).startsWith("check;"));

        // Empties the store, so the names seen after the import can only come from the file.
        for (UrlEntry entry : UrlChecker.getInstance().getStore().loadChecks()) {
            UrlChecker.getInstance().getStore().deleteCheck(entry);
        }
        // Tapping a file in the load picker imports it straight away.
        tap(openPicker(R.id.action_load_from_file), exports[0].getName());

        assertEquals(activity.getString(R.string.import_result_message), ShadowToast.getTextOfLatestToast());
        assertEquals("[Kettle, Toaster]", names().toString());
        waitForChecks();
    }

    @Test
    public void importSkipsBadLinesAndStopsAtTheFreeCap() throws Exception {
        // good and rest are the fields before and after a line's product id and name, so A and D
        // are complete lines.
        String good = ";127.0.0.1;" + LocalServer.url("/amazon/dp/");
        String rest = ";OK_IF_SECTOR_CHANGED;true;720;false;false;.;";
        // B's URL has a /shop/ path instead of /amazon/dp/ and no port, and C leaves the name
        // field empty; the assertions expect only A and D to be kept and the errors toast to show.
        write("bad.txt", "check" + good + "A1;;A" + rest,
                "check;127.0.0.1;http://127.0.0.1/shop/B1;;B" + rest,
                "check" + good + "C1;;" + rest,
                "check" + good + "D1;;D" + rest);

        tap(openPicker(R.id.action_load_from_file), "bad.txt");

        assertEquals(activity.getString(R.string.import_result_message_errors), ShadowToast.getTextOfLatestToast());
        assertEquals("[A, D]", names().toString());
        waitForChecks();

        // With A and D stored, these two make four entries before the second import.
        TestSupport.store("E", LocalServer.url("/amazon/dp/E1"));
        TestSupport.store("F", LocalServer.url("/amazon/dp/F1"));
        write("more.txt", "check" + good + "G1;;G" + rest, "check" + good + "H1;;H" + rest);

        tap(openPicker(R.id.action_load_from_file), "more.txt");

        assertEquals(activity.getString(R.string.import_result_message_errors), ShadowToast.getTextOfLatestToast());
        // The expected names keep G but not H: once the store holds five entries the rest of the
        // file is not taken, and the errors toast is shown.
        assertEquals("[A, D, E, F, G]", names().toString());
        waitForChecks();
    }

    @Test
    public void importInAFreshProcessKeepsTheStoredEntries() throws Exception {
        TestSupport.store("Kettle", LocalServer.url("/amazon/dp/K1"));
        // One valid line for G, while Kettle is already in the store.
        write("one.txt", "check;127.0.0.1;" + LocalServer.url("/amazon/dp/G1") + ";;G;OK_IF_SECTOR_CHANGED;true;720;false;false;.;");
        // Empties the store's static cache, so the import below runs as it would in a new process.
        freshProcess();

        // As a caller with no cap (the paid build) imports, before anything loaded the store
        assertTrue(CheckFileHandler.loadFromFile(new File(folder, "one.txt").getPath(), activity, Integer.MAX_VALUE));
        // Kettle is still present, so the import adds to the stored entries instead of replacing
        // them.
        assertEquals("[G, Kettle]", names().toString());
        freshProcess();
        // A second cache reset makes the store read again, so both entries must have been saved
        // and not only cached.
        assertEquals("[G, Kettle]", names().toString());
    }

    @Test
    public void exportToAFolderThatIsGoneReportsTheFailure() {
        File gone = new File(folder, "gone");
        // Created so that the picker lists it and can enter it.
        gone.mkdirs();
        AlertDialog picker = openPicker(R.id.export_to_file);
        tap(picker, "gone");
        // Removed after the picker has entered it, so the export targets a folder that no longer
        // exists.
        gone.delete();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        String failed = activity.getString(R.string.export_result_message_errors);
        // Only the part of the message before its %s placeholder is compared, because the rest is
        // filled in at run time: for a message of the form 'X: %s', the toast must start with 'X:
        // '.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(failed.substring(0, failed.indexOf("%s"))));
    }

    @Test
    public void pickerEntersFoldersAndGoesUp() throws Exception {
        new File(folder, "sub").mkdirs();
        // A file inside sub, which must show only while the picker is inside sub.
        new File(folder, "sub/inner.txt").createNewFile();

        AlertDialog picker = openPicker(R.id.action_load_from_file);
        tap(picker, "sub");
        assertTrue(listed(picker).contains("inner.txt"));
        // The .. row goes back to the parent folder.
        tap(picker, "..");
        assertTrue(listed(picker).contains("sub") && !listed(picker).contains("inner.txt"));
    }

    private AlertDialog openPicker(int menuId) {
        // Opens the picker through the options menu; idle lets the dialog show before it is
        // fetched.
        shadowOf(activity).clickMenuItem(menuId);
        TestSupport.idle();
        // Returns the newest AlertDialog, so the menu item must have just opened one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> listed(AlertDialog picker) {
        ListAdapter adapter = picker.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a File, the .. row included, so getName gives the text to
            // match.
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static void tap(AlertDialog picker, String name) {
        ListView list = picker.getListView();
        int position = listed(picker).indexOf(name);
        // Fails with the current listing when the name is absent, rather than clicking position
        // -1.
        assertTrue(name + " not in " + listed(picker), position >= 0);
        // Builds the row view from the adapter, so the click carries a real view, position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.idle();
    }

    private void write(String name, String... lines) throws Exception {
        // Files.write puts each argument on its own line, encoded as UTF-8.
        Files.write(new File(folder, name).toPath(), Arrays.asList(lines));
    }

    /** A new process starts with the store's static cache empty, as TestApp leaves it. */
    private static void freshProcess() {
        // Both fields are reached through TestApp's reflection helpers, which wrap any reflection
        // failure in IllegalStateException.
        TestApp.set("com.fentator.webmonitor_amz.data.CheckDatabase", "lastId", 0);
        ((Map<?, ?>) TestApp.get("com.fentator.webmonitor_amz.data.CheckDatabase", "checkCache")).clear();
    }

    private static List<String> names() {
        return UrlChecker.getInstance().getStore().loadChecks().stream().map(UrlEntry::getName).sorted().collect(Collectors.toList());
    }

    /** The import starts a check of every new entry: each gets a status. */
    private static void waitForChecks() {
        // A null status marks an entry not yet checked. An empty store passes at once, and the
        // wait fails once TestSupport.idleUntil's time limit runs out.
        TestSupport.idleUntil(() -> UrlChecker.getInstance().getStore().loadChecks().stream().allMatch(e -> e.getStatus() != null));
    }
}
