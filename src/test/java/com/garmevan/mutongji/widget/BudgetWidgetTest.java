/*
 * Checks the budget widget from stored data to drawn view. Budget figures are written to the
 * widget preferences, the widget is placed, and its texts, progress and colours are read back. A
 * second data set is then drawn through updateAppWidget on the same widget id to check the
 * overspent state.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ProgressBar;

import com.garmevan.mutongji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BudgetWidgetTest extends WidgetTestSupport {
    @Test
    public void showsPercentSpentAndRemainingThenOverspent() {
        put("widget_config_budget", "{\"date\":\"month\"}");
        put("budget_widget_data", "{\"statistics\":{\"budget\":1000,\"spent\":750,\"remaining\":250}}");

        // 750 spent of a 1000 budget gives 75%, a progress value of 75 and 250 left.
        int id = place(BudgetWidget.class, R.layout.g);
        View v = view(id);
        assertEquals("月预算", text(v, R.id.l0));
        assertEquals("75%", text(v, R.id.e0));
        assertEquals("已花费 750", text(v, R.id.k0));
        assertEquals("剩余预算", text(v, R.id.h0));
        assertEquals("250", text(v, R.id.g0));
        assertEquals(75, ((ProgressBar) v.findViewById(R.id.f0)).getProgress());

        put("budget_widget_data", "{\"statistics\":{\"budget\":1000,\"spent\":1200.5,\"remaining\":-200.5}}");
        BudgetWidget.Companion.updateAppWidget(app, AppWidgetManager.getInstance(app), id, data());
        v = view(id);
        // Spending 1200.5 of 1000 shows 100% rather than 120%, and the negative remainder -200.5
        // is shown without its sign, in red 0xFFFF0000.
        assertEquals("100%", text(v, R.id.e0));
        assertEquals("已花费 1200.5", text(v, R.id.k0));
        assertEquals("已超支", text(v, R.id.h0));
        assertEquals("200.5", text(v, R.id.g0));
        assertEquals(0xFFFF0000, color(v, R.id.g0));
    }
}
