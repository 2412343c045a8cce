/*
 * Robolectric tests of the list screen's first display. They cover the empty state and zero totals
 * when nothing is stored, and the host header and names when two entries share a host. A last test
 * reads the list fragment's private static comparator by reflection and checks that it is a
 * consistent order.
 */
package com.fentator.webmonitor_amz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentator.webmonitor_amz.fragments.UrlListFragment;
import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.model.UrlEntry.ResultStatus;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void emptyStoreShowsEmptyStateAndZeroTotals() {
        // Nothing is stored first, so the screen starts with an empty store.
        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_validations_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.check_url_list).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.check_total)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.check_total_ok)).getText().toString());
    }

    @Test
    public void storedEntriesAreListedUnderTheirHost() {
        // Saved before the activity is built, so its first load lists them.
        TestSupport.store("Kettle", "http://127.0.0.1/amazon/dp/K1");
        TestSupport.store("Toaster", "http://127.0.0.1/amazon/dp/T1");

        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.check_url_list);

        assertEquals("2", ((TextView) activity.findViewById(R.id.check_total)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row each time.
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // Entries from TestSupport get their host as description, and the header shows it on the
        // first row of that host.
        assertEquals("127.0.0.1", ((TextView) first.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.list_item_title).getVisibility());
        // The second row shares the host, so its header is hidden.
        assertEquals(View.GONE, second.findViewById(R.id.list_item_title).getVisibility());
        String names = ((TextView) first.findViewById(R.id.url_check_name)).getText() + " "
                + ((TextView) second.findViewById(R.id.url_check_name)).getText();
        // The order of the two rows is not asserted, only that both names appear.
        assertTrue(names, names.contains("Kettle") && names.contains("Toaster"));
    }

    /** Rows of one host in every mode, some not checked yet: the list's order must be a true order. */
    @Test
    @SuppressWarnings("unchecked")
    public void rowsOfOneHostCompareTheSameEitherWayRound() throws Exception {
        // The comparator is a private static field, so it is read with get(null).
        Field field = UrlListFragment.class.getDeclaredField("checkComparator");
        field.setAccessible(true);
        Comparator<UrlEntry> order = (Comparator<UrlEntry>) field.get(null);
        List<UrlEntry> rows = new ArrayList<UrlEntry>();
        // Every mode is paired with no status and with each of three statuses, all on one host,
        // and the names E0, E1, ... keep the rows apart.
        for (UrlEntry.ValidationMode mode : UrlEntry.ValidationMode.values()) {
            for (ResultStatus status : new ResultStatus[]{null, ResultStatus.OK, ResultStatus.FAIL, ResultStatus.ERR}) {
                UrlEntry row = TestSupport.entry("E" + rows.size(), "http://127.0.0.1/amazon/dp/E");
                row.setMode(mode);
                row.setStatus(status);
                rows.add(row);
            }
        }
        for (UrlEntry a : rows) {
            for (UrlEntry b : rows) {
                int ab = Integer.signum(order.compare(a, b));
                // Swapping the arguments must flip the sign: compare(a, b) = -1 needs compare(b,
                // a) = 1.
                assertEquals(a + " " + b, -ab, Integer.signum(order.compare(b, a)));
                for (UrlEntry c : rows) {
                    int ac = Integer.signum(order.compare(a, c));
                    int bc = Integer.signum(order.compare(b, c));
                    // If a and b tie, they must compare alike with c. If a is on the same side of
                    // b as b is of c, then a must be on that side of c too: ab = -1 and bc = -1
                    // require ac = -1.
                    assertTrue(a + " " + b + " " + c, ab == 0 ? ac == bc : ab != bc || ac == ab);
                }
            }
        }
    }
}
