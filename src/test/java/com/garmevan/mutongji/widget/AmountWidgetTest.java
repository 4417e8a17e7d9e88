/*
 * Tests the amount widgets: each test stores JSON strings under shared-data keys with put, places
 * a widget for its layout, and reads texts, colours, visibility and click intents from the
 * rendered view. app_config holds colours and an icon alias, widget_config_<kind> holds the data
 * type, book id and period, and unified_statistics_<bookId> maps a period key to income and
 * payout.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garmevan.mutongji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmountWidgetTest extends WidgetTestSupport {
    @Test
    public void showsIncomeAndPayoutOfTheConfiguredBookAndMonthInTheAppColours() {
        // Colours are stored as decimal ARGB numbers: 4278255360 is 0xFF00FF00 and 4294901760 is
        // 0xFFFF0000, the values asserted on the two texts.
        put("app_config", "{\"incomeColor\":4278255360,\"payoutColor\":4294901760}");
        put("widget_config_amount", "{\"dataType\":0,\"bookId\":2,\"date\":\"month\"}");
        put("unified_statistics_2", "{\"" + today("yyyy/MM") + "\":{\"income\":120.5,\"payout\":80}}");
        // Book 0 also has figures, all 999, so a widget reading the wrong book would show them;
        // bookId 2 selects unified_statistics_2.
        put("unified_statistics_0", "{\"" + today("yyyy/MM") + "\":{\"income\":999,\"payout\":999}}");

        int id = place(AmountWidget.class, R.layout.amount_widget);
        View v = view(id);

        assertEquals("本月收入", text(v, R.id.amount_widget_income_title));
        // Amounts are shown with two decimals: 120.5 becomes "120.50" and 80 becomes "80.00".
        assertEquals("120.50", text(v, R.id.amount_widget_income_text));
        assertEquals("本月支出", text(v, R.id.amount_widget_payout_title));
        assertEquals("80.00", text(v, R.id.amount_widget_payout_text));
        assertEquals(0xFF00FF00, color(v, R.id.amount_widget_income_text));
        assertEquals(0xFFFF0000, color(v, R.id.amount_widget_payout_text));
        // the shared Flutter config is frozen into this widget's own key
        assertNotNull(data().getString("amount_widget_config_" + id, null));
    }

    @Test
    public void singleAmountShowsTheWeeksBalanceInThePayoutColourWhenNegative() {
        put("widget_config_singleAmount", "{\"dataType\":3,\"bookId\":0,\"date\":\"week\"}");
        // dataType 3 shows the balance: 50 − 80 = −30, shown as "-30.00"; with no app_config
        // stored, the colour asserted is 0xFFFF4444.
        put("unified_statistics_0", "{\"" + Utils.Companion.getTimeKey("week") + "\":{\"income\":50,\"payout\":80}}");

        View v = view(place(SingleAmountWidget.class, R.layout.single_amount_widget));

        assertEquals("本周结余", text(v, R.id.single_amount_widget_payout_title));
        assertEquals("-30.00", text(v, R.id.single_amount_widget_payout_text));
        assertEquals(0xFFFF4444, color(v, R.id.single_amount_widget_payout_text));
        assertFalse(shown(v, R.id.single_amount_widget_right_container));
    }

    @Test
    public void addLinkOpensTheAppWithTheWidgetUri() {
        int id = place(AmountWidget.class, R.layout.amount_widget);

        Intent add = tap(view(id), R.id.amount_widget_add);
        assertEquals("com.garmevan.mutongji.MainActivity", add.getComponent().getClassName());
        assertEquals("es.antonborri.home_widget.action.LAUNCH", add.getAction());
        assertEquals(Uri.parse("mumuwidget://add"), add.getData());

        // with an app icon alias configured, the tap goes to that launcher entry instead
        put("app_config", "{\"icon\":\"IconAlias\"}");
        // Rendering the same widget id again with the new app_config; the view is then read
        // afresh.
        AmountWidget.Companion.updateAppWidget(app, android.appwidget.AppWidgetManager.getInstance(app), id, data());
        Intent viaAlias = tap(view(id), R.id.amount_widget_add);
        assertEquals("com.garmevan.mutongji.IconAlias", viaAlias.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, viaAlias.getAction());
        assertEquals(Uri.parse("mumuwidget://add"), viaAlias.getData());
        // The alias launch is a main-action intent that carries at least one category, as a
        // launcher start does.
        assertFalse(viaAlias.getCategories().isEmpty());
    }
}
