/*
 * Checks the calendar widget's grid against the cells that plain java.time arithmetic says a
 * period should produce. cells() flattens the visible rows of a drawn widget into strings, and
 * expected() builds the same list for a start day, end day and week start. The tests write the
 * config and data, draw through place or updateAppWidget, and compare the two lists. The second
 * test changes only the config between redraws of one widget id, so every check reads a fresh
 * view.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.garmevan.mutongji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest extends WidgetTestSupport {
    /**
     * Six rows of seven cover the longest grid: a 31-day period whose first day falls in the last
     * column needs 6 blanks plus 31 days, 37 cells.
     */
    private static final int[] ROWS = {R.id.s4, R.id.t4, R.id.u4, R.id.v4, R.id.w4, R.id.x4};

    /** The grid's cells in reading order, each as its shown texts (date|income|payout); "" for an empty slot. */
    private static List<String> cells(View v) {
        List<String> out = new ArrayList<>();
        for (int rowId : ROWS) {
            ViewGroup row = v.findViewById(rowId);
            // Hidden rows are skipped, so a period that fills five rows compares as 35 cells,
            // matching expected(), which pads only to the next multiple of 7.
            if (row.getVisibility() != View.VISIBLE) continue;
            for (int i = 0; i < row.getChildCount(); i++) {
                // Each cell's second child holds the three texts, and a slot whose texts are all
                // hidden reads as "".
                ViewGroup box = (ViewGroup) ((ViewGroup) row.getChildAt(i)).getChildAt(1);
                StringBuilder s = new StringBuilder();
                for (int j = 0; j < 3; j++) {
                    android.widget.TextView t = (android.widget.TextView) box.getChildAt(j);
                    if (t.getVisibility() == View.VISIBLE) s.append(j == 0 ? "" : "|").append(t.getText());
                }
                out.add(s.toString());
            }
        }
        return out;
    }

    /** What the grid must hold for a period: blanks up to the start's weekday column, then each day ("今" today). */
    private static List<String> expected(LocalDate start, LocalDate end, int weekStart1to7) {
        List<String> out = new ArrayList<>();
        // Counts the blanks before the first day. A period starting on a Wednesday (3) with weeks
        // starting Monday (1) gets 2 blanks. With weeks starting Sunday (7) it gets (3 - 7 + 7) %
        // 7 = 3.
        int offset = (start.getDayOfWeek().getValue() - weekStart1to7 + 7) % 7;
        for (int i = 0; i < offset; i++) out.add("");
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            out.add(d.equals(LocalDate.now()) ? "今" : String.valueOf(d.getDayOfMonth()));
        }
        while (out.size() % 7 != 0) out.add("");
        return out;
    }

    @Test
    public void showsTheMonthGridWithDayAmountsAndTotals() {
        LocalDate today = LocalDate.now();
        put("widget_config_calendar", "{\"bookName\":\"日常\",\"dateType\":0,\"weekStartDay\":1,\"monthStartDay\":1}");
        put("unified_statistics_0", "{\"" + today("yyyy/MM") + "\":{\"income\":3000,\"payout\":12.5}}");
        put("calendar_widget_data", "{\"" + today + "\":{\"income\":30,\"payout\":12.5,\"bg\":4294901760}}");

        View v = view(place(CalendarWidget.class, R.layout.j));

        assertEquals("日常", text(v, R.id.A4));
        assertEquals("收 3000", text(v, R.id.C4));
        assertEquals("支 12.5", text(v, R.id.D4));
        assertEquals("一", text(v, R.id.G4));
        assertEquals("日", text(v, R.id.M4));
        List<String> want = expected(today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()), 1);
        // Today's cell also shows its income with a leading + and its payout with a leading -.
        want.set(want.indexOf("今"), "今|+30|-12.5");
        assertEquals(want, cells(v));

        // a day cell opens the add link at that day's local midnight
        int index = want.indexOf("今|+30|-12.5");
        // The grid is seven cells wide, so index / 7 picks the row and index % 7 picks the cell
        // within it.
        ViewGroup row = v.findViewById(ROWS[index / 7]);
        row.getChildAt(index % 7).performClick();
        long midnight = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(Uri.parse("mumuwidget://add?ts=" + midnight),
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void periodFollowsTheMonthStartDayAndTheGridTheWeekStartDay() {
        LocalDate today = LocalDate.now();
        int id = place(CalendarWidget.class, R.layout.j);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);

        // 32 = from the last day of a month to the day before the next month's last day
        put("widget_config_calendar", "{\"weekStartDay\":7,\"monthStartDay\":32}");
        CalendarWidget.Companion.updateAppWidget(app, manager, id, data());
        // For example, on the 10th the period starts on the previous month's last day and runs to
        // the day before this month's last day. Only on a month's last day does it start today.
        LocalDate start = today.equals(today.withDayOfMonth(today.lengthOfMonth()))
                ? today : today.minusMonths(1).withDayOfMonth(today.minusMonths(1).lengthOfMonth());
        LocalDate next = start.plusMonths(1);
        assertEquals(expected(start, next.withDayOfMonth(next.lengthOfMonth()).minusDays(1), 7), cells(view(id)));
        assertEquals("日", text(view(id), R.id.G4));

        // 115 = the shifted form of 15: the 15th closes a period, the 16th opens the next
        put("widget_config_calendar", "{\"weekStartDay\":3,\"monthStartDay\":115}");
        CalendarWidget.Companion.updateAppWidget(app, manager, id, data());
        // On the 15th or earlier, the period began on the 16th of the previous month; otherwise it
        // began on this month's 16th. It ends on the 15th one month after its start.
        start = today.getDayOfMonth() <= 15 ? today.minusMonths(1).withDayOfMonth(16) : today.withDayOfMonth(16);
        assertEquals(expected(start, start.plusMonths(1).withDayOfMonth(15), 3), cells(view(id)));
        assertEquals("三", text(view(id), R.id.G4));
    }
}
