/*
 * Pins the statistics keys and labels that Utils builds for each period against keys computed
 * independently with java.time.
 */
package com.garmevan.mutongji.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The statistics keys the widgets look up must be the ones the Flutter side writes. */
public class WidgetTimeKeyTest {
    @Test
    public void periodKeysNameTodaysDayMondayToSundayWeekMonthYearAndAll() {
        LocalDate today = LocalDate.now();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        Utils.Companion utils = Utils.Companion;

        assertEquals(today.format(day), utils.getTimeKey("day"));
        // The week key runs from this week's Monday to its Sunday, both in yyyy/MM/dd, joined by a
        // dash.
        assertEquals(today.with(DayOfWeek.MONDAY).format(day) + "-" + today.with(DayOfWeek.SUNDAY).format(day),
                utils.getTimeKey("week"));
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyy/MM")), utils.getTimeKey("month"));
        assertEquals(String.valueOf(today.getYear()), utils.getTimeKey("year"));
        assertEquals("all", utils.getTimeKey("all"));
        // A quarter gets the same key as the month.
        assertEquals(utils.getTimeKey("month"), utils.getTimeKey("quarter"));
        assertEquals("本周", utils.getTimeLabel("week"));
        assertEquals("总", utils.getTimeLabel("all"));
    }
}
