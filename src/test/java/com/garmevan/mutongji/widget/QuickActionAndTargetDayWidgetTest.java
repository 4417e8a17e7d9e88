/*
 * Checks the links behind the quick-action widget's buttons, and how the target-day widget picks a
 * target from the stored list and draws it.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;

import com.garmevan.mutongji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuickActionAndTargetDayWidgetTest extends WidgetTestSupport {
    @Test
    public void quickActionsOpenTheirLinks() {
        View v = view(place(QuickActionWidget.class, R.layout.quick_action_widget));

        assertEquals("记支出", text(v, R.id.quick_action_widget_expense_text));
        assertEquals(Uri.parse("mumuwidget://add?income=payout"), tap(v, R.id.quick_action_widget_expense_action).getData());
        assertEquals(Uri.parse("mumuwidget://add?income=income"), tap(v, R.id.quick_action_widget_income_action).getData());
        assertEquals(Uri.parse("mumuwidget://analyse"), tap(v, R.id.quick_action_widget_chart_action).getData());
        // Tapping the root still starts an activity, but one with no link data.
        assertEquals(null, tap(v, R.id.quick_action_widget_root).getData());
    }

    @Test
    public void targetDayShowsTheNearestUpcomingDayProjectedFromWhenItWasRecorded() {
        // A target recorded three days ago with 10 days left now has 7 left, fewer than the 30 of
        // the target without a timestamp. The passed target is not the one chosen.
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        put("widget_config_targetDay", "{\"targetId\":0}");
        put("target_days", "[{\"targetId\":1,\"name\":\"相识\",\"isPass\":true,\"recordDays\":2},"
                + "{\"targetId\":2,\"name\":\"生日\",\"isPass\":false,\"recordDays\":10,\"recordTimestamp\":"
                + threeDaysAgo.getTimeInMillis() + ",\"dateDesc\":\"01-20\",\"foregroundColor\":4294901760},"
                + "{\"targetId\":3,\"name\":\"假期\",\"isPass\":false,\"recordDays\":30}]");

        int id = place(TargetDayWidget.class, R.layout.target_day_widget);
        View v = view(id);

        // Upcoming targets carry 还有 after the name. The stored foregroundColor 4294901760 is the
        // unsigned form of the red 0xFFFF0000 asserted for the day count.
        assertEquals("生日还有", text(v, R.id.target_day_widget_name));
        assertEquals("7", text(v, R.id.target_day_widget_day));
        assertEquals("01-20", text(v, R.id.target_day_widget_date));
        assertEquals(0xFFFF0000, color(v, R.id.target_day_widget_day));
        // The configured targetId 0 is still what gets saved for this widget id, even though
        // target 2 is the one shown.
        assertEquals("0", data().getString("appwidget_" + id, null));
        assertEquals(Uri.parse("mumuwidget://targetday?targetId=2&homeWidget"), tap(v, R.id.target_day_widget_root).getData());
    }
}
