package com.fentator.webmonitor_amz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void emptyStoreShowsEmptyStateAndZeroTotals() {
        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_validations_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.check_url_list).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.check_total)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.check_total_ok)).getText().toString());
    }

    @Test
    public void storedEntriesAreListedUnderTheirHost() {
        TestSupport.store("Kettle", "http://127.0.0.1/amazon/dp/K1");
        TestSupport.store("Toaster", "http://127.0.0.1/amazon/dp/T1");

        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.check_url_list);

        assertEquals("2", ((TextView) activity.findViewById(R.id.check_total)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("127.0.0.1", ((TextView) first.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.list_item_title).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.list_item_title).getVisibility());
        String names = ((TextView) first.findViewById(R.id.url_check_name)).getText() + " "
                + ((TextView) second.findViewById(R.id.url_check_name)).getText();
        assertTrue(names, names.contains("Kettle") && names.contains("Toaster"));
    }
}
