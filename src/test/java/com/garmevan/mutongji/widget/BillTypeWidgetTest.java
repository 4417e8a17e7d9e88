/*
 * Tests BillTypeWidget: a widget is placed after put has stored its configured types, or the
 * shared type lists, and day statistics for book 0. The rendered view is checked for the period
 * title, the income and payout line, how many type slots are shown, and the add link each slot
 * opens, which carries the slot's tid.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.garmevan.mutongji.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillTypeWidgetTest extends WidgetTestSupport {
    @Test
    public void showsTheConfiguredTypesWithTheirAddLinksAndTheStatsLine() {
        // Android creates the manifest's providers at start; Robolectric leaves that to the test (icons load through Picasso)
        Robolectric.setupContentProvider(PicassoProvider.class, "com.garmevan.mutongji.com.squareup.picasso");
        // Three types are configured, so slots 1 to 3 are shown and 4 and 5 are hidden; only the
        // first one has an icon.
        put("widget_config_billType", "{\"dataType\":0,\"bookId\":0,\"date\":\"day\",\"types\":["
                + "{\"name\":\"餐饮\",\"tid\":11,\"icon\":\"android.resource://com.garmevan.mutongji/drawable/w1\"},{\"name\":\"交通\",\"tid\":12},{\"name\":\"购物\",\"tid\":13}]}");
        put("unified_statistics_0", "{\"" + today("yyyy/MM/dd") + "\":{\"income\":100,\"payout\":20.5}}");

        View v = view(place(BillTypeWidget.class, R.layout.bill_type_widget));

        assertEquals("今日", text(v, R.id.bill_type_widget_time));
        // Income 100 is shown as "100" while payout 20.5 becomes "20.50".
        assertEquals("收100   支20.50", text(v, R.id.bill_type_widget_stats));
        assertEquals("交通", text(v, R.id.bill_type_name_2));
        assertTrue(shown(v, R.id.bill_type_item_3));
        assertFalse(shown(v, R.id.bill_type_item_4));
        assertFalse(shown(v, R.id.bill_type_item_5));
        assertEquals(Uri.parse("mumuwidget://add?type=12"), tap(v, R.id.bill_type_item_2).getData());
    }

    @Test
    public void withoutConfiguredTypesTheSharedTypeListFillsTheSlots() {
        // With default_bill_types empty and no widget config, the one type in bill_types fills
        // slot 1 and slot 2 stays hidden.
        put("default_bill_types", "");
        put("bill_types", "[{\"name\":\"工资\",\"tid\":7}]");

        View v = view(place(BillTypeWidget.class, R.layout.bill_type_widget));

        assertEquals("工资", text(v, R.id.bill_type_name_1));
        assertFalse(shown(v, R.id.bill_type_item_2));
        assertEquals(Uri.parse("mumuwidget://add?type=7"), tap(v, R.id.bill_type_item_1).getData());
    }
}
