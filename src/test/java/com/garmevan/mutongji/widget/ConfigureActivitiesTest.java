/*
 * Drives each widget's configure activity the way a launcher does. A widget is placed, its
 * configure screen is opened for that id, choices are made in the section dialogs or list, and the
 * screen is confirmed or cancelled. After confirming, each test checks the activity result, what
 * was saved in the widget preferences and the redrawn widget. Saving and redrawing must therefore
 * have happened by the time the screen finishes.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garmevan.mutongji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivitiesTest extends WidgetTestSupport {
    /** The launcher opens the provider's configure activity for the newly placed widget. */
    private <T extends Activity> T open(Class<T> screen, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a section's choice dialog and picks a row. */
    private static void pick(Activity screen, int sectionId, int row) {
        screen.findViewById(sectionId).performClick();
        // The section click is expected to show its list dialog at once, so the latest dialog is
        // taken as the one it opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // Only the row position matters here: no item view is passed and the id is 0.
        list.performItemClick(null, row, 0);
    }

    private static void assertConfirmed(Activity screen, int widgetId) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of -1 makes a result without the widget id fail.
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void amountScreenSavesBookPeriodAndTypeAndRedrawsTheWidget() {
        // Two books are stored, and row 2 of the book dialog lands on the second one, bid 5, so
        // one row comes before the books.
        put("book_list", "[{\"bid\":2,\"name\":\"旅行\"},{\"bid\":5,\"name\":\"家庭\"}]");
        // The statistics are stored under the same week key the widget computes, so the redraw
        // finds 66 and shows it with two decimals.
        put("unified_statistics_5", "{\"" + Utils.Companion.getTimeKey("week") + "\":{\"income\":66,\"payout\":1}}");
        int id = place(AmountWidget.class, R.layout.amount_widget);
        Activity screen = open(AmountConfigureAcitivy.class, id);

        pick(screen, R.id.book_section, 2);
        pick(screen, R.id.time_section, 1);
        pick(screen, R.id.data_type_section, 1);
        assertEquals("家庭", text(screen.getWindow().getDecorView(), R.id.selected_book_text));
        assertEquals("本周", text(screen.getWindow().getDecorView(), R.id.selected_time_text));
        screen.findViewById(R.id.confirm_btn).performClick();

        assertConfirmed(screen, id);
        AmountWidgetConfig saved = AmountWidgetConfig.Companion.fromSP(data(), id);
        assertEquals(new AmountWidgetConfig(1, 5, "week", null, null, null), saved);
        View v = view(id);
        assertEquals("本周收入", text(v, R.id.amount_widget_income_title));
        assertEquals("66.00", text(v, R.id.amount_widget_income_text));
    }

    @Test
    public void cancelLeavesResultCanceledAndSavesNothing() {
        int id = place(SingleAmountWidget.class, R.layout.single_amount_widget);
        Activity screen = open(SingleAmountConfigureAcitivy.class, id);

        pick(screen, R.id.time_section, 3);
        screen.findViewById(R.id.cancel_btn).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Cancelling after a pick must leave no per-widget config for this id.
        assertNull(data().getString("single_amount_widget_config_" + id, null));
    }

    @Test
    public void singleAmountScreenSavesThePeriodAndRedrawsTheWidget() {
        // Only the year key is filled, so time row 3 must select the year. Data row 2 then shows
        // the payout 4 as 4.00.
        put("unified_statistics_0", "{\"" + today("yyyy") + "\":{\"income\":10,\"payout\":4}}");
        int id = place(SingleAmountWidget.class, R.layout.single_amount_widget);
        Activity screen = open(SingleAmountConfigureAcitivy.class, id);

        pick(screen, R.id.time_section, 3);
        pick(screen, R.id.data_type_section, 2);
        screen.findViewById(R.id.confirm_btn).performClick();

        assertConfirmed(screen, id);
        View v = view(id);
        assertEquals("今年支出", text(v, R.id.single_amount_widget_payout_title));
        assertEquals("4.00", text(v, R.id.single_amount_widget_payout_text));
    }

    @Test
    public void billTypeScreenSavesTheDataTypeAndRedrawsTheStatsLine() {
        put("unified_statistics_0", "{\"" + today("yyyy/MM") + "\":{\"income\":50,\"payout\":80}}");
        int id = place(BillTypeWidget.class, R.layout.bill_type_widget);
        Activity screen = open(BillTypeConfigureActivity.class, id);

        pick(screen, R.id.data_type_section, 3);
        screen.findViewById(R.id.confirm_btn).performClick();

        assertConfirmed(screen, id);
        assertEquals(3, BillTypeWidgetConfig.Companion.fromSP(data(), id).getDataType());
        // The balance is 50 income minus 80 payout, shown as 结余-30.
        assertEquals("结余-30", text(view(id), R.id.bill_type_widget_stats));
    }

    @Test
    public void targetDayScreenSavesThePickedTargetAndRedrawsTheWidget() {
        put("target_days", "[{\"targetId\":4,\"name\":\"纪念日\",\"isPass\":true,\"recordDays\":12},"
                + "{\"targetId\":9,\"name\":\"考试\",\"isPass\":false,\"recordDays\":3}]");
        int id = place(TargetDayWidget.class, R.layout.target_day_widget);
        Activity screen = open(TargetDayConfigureAcitivy.class, id);
        ListView list = screen.findViewById(R.id.configure_list);
        // Two targets give three rows, so row 1 is the first target, id 4.
        assertEquals(3, list.getAdapter().getCount());

        // Picking a row confirms the screen without a separate button.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        assertConfirmed(screen, id);
        assertEquals("4", data().getString("appwidget_" + id, null));
        // Target 4 is marked as passed, so its name carries 已经 and the day shows its 12 recorded
        // days.
        assertEquals("纪念日已经", text(view(id), R.id.target_day_widget_name));
        assertEquals("12", text(view(id), R.id.target_day_widget_day));
    }

    @Test
    public void quickActionScreenFreezesTheSharedConfigAndConfirmsAtOnce() {
        put("widget_config_quickAction", "{\"textColor\":4278190335}");
        int id = place(QuickActionWidget.class, R.layout.quick_action_widget);
        // Any per-widget config present after placing is removed, so the check below passes only
        // if opening the screen writes it.
        data().edit().remove("quick_action_widget_config_" + id).commit();
        Activity screen = open(QuickActionConfigureActivity.class, id);

        assertConfirmed(screen, id);
        // The shared JSON is copied unchanged, and its textColor 4278190335 is the unsigned form
        // of the 0xFF0000FF asserted next.
        assertEquals("{\"textColor\":4278190335}", data().getString("quick_action_widget_config_" + id, null));
        assertEquals(0xFF0000FF, color(view(id), R.id.quick_action_widget_chart_text));
    }
}
