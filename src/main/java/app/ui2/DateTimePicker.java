/*
 * Lets the user pick a year, month, day, hour and minute on five NumberPicker wheels in a bottom
 * sheet, and passes the result to a DateTimeListener as a Date. bindContent sets every wheel's
 * range, labels and starting value from the present moment. Year or month changes re-size the day
 * wheel through updateDayRange. setDate and setTintColor act on views bound in bindContent, so
 * they belong after it.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garmevan.mutongji.R;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.stream.IntStream;

import accessibility.rule.sync.EltaRioManager;

import app.util.ThemeColors;

public class DateTimePicker extends BottomSheetView {
    public NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    public DateTimeListener dateTimeListener;

    public DateTimePicker(Context context) {
        super(context, R.layout.m);
    }

    @Override 
    public void bindContent(View root) {
        Calendar calendar = Calendar.getInstance();

        yearPicker = root.findViewById(R.id.X7);
        int currentYear = calendar.get(Calendar.YEAR);
        yearPicker.setMinValue(currentYear - 100);
        yearPicker.setMaxValue(currentYear + 100);
        // The label array covers currentYear - 100 to currentYear + 100, which is 201 entries, one
        // per wheel value.
        yearPicker.setDisplayedValues(IntStream.range(currentYear - 100, currentYear + 101).mapToObj((s) -> s + "年")
                .toArray(String[]::new));
        yearPicker.setValue(currentYear);

        monthPicker = root.findViewById(R.id.g6);
        monthPicker.setMinValue(1); 
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(IntStream.range(1, 13).mapToObj((s) -> s + "月")
                .toArray(String[]::new));
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);

        dayPicker = root.findViewById(R.id.b5);
        dayPicker.setMinValue(1);
        // Starts with the length of the present month, so opening on a 30-day month offers days 1
        // to 30.
        int currentDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setMaxValue(currentDay);
        dayPicker.setDisplayedValues(IntStream.range(1, currentDay + 1)
                .mapToObj((s) -> s + "日").toArray(String[]::new));
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        hourPicker = root.findViewById(R.id.t5);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // Hours and minutes are zero-padded, so 7 shows as 07 with its suffix.
        hourPicker.setDisplayedValues(IntStream.range(0, 24).mapToObj((s) -> String.format(Locale.CHINESE, "%02d时", s))
                .toArray(String[]::new));
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));

        minutePicker = root.findViewById(R.id.f6);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(IntStream.range(0, 60).mapToObj((s) -> String.format(Locale.CHINESE, "%02d分", s))
                .toArray(String[]::new));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));

        // Only year and month carry listeners, since only they change how many days exist. The
        // calendar passed along keeps the moment bindContent ran.
        yearPicker.setOnValueChangedListener(
                (picker, oldVal, newVal) -> onYearChanged(calendar, picker, oldVal, newVal));
        monthPicker.setOnValueChangedListener(
                (picker, oldVal, newVal) -> onMonthChanged(calendar, picker, oldVal, newVal));

        View cancelBtn = root.findViewById(R.id.I7);
        TextView okBtn = root.findViewById(R.id.P7);
        ThemeColors.applyTintedText(okBtn, EltaRioManager.getInstance().getConfig().tintColor);

        if (cancelBtn != null)
            cancelBtn.setOnClickListener(v -> onCancelClick(v));
        if (okBtn != null)
            okBtn.setOnClickListener(v -> onConfirmClick(v));
    }

    public final void onYearChanged(Calendar calendar, NumberPicker picker, int oldVal, int newVal) {
        updateDayRange();
        // Puts the day wheel back to today's day-of-month from the calendar captured in
        // bindContent, not the day that was selected before; clamped to the new month's length.
        dayPicker.setValue(Math.min(calendar.get(Calendar.DAY_OF_MONTH), dayPicker.getMaxValue()));
    }

    /**
     * Clamps as onYearChanged does: if the sheet opened on the 31st and the month turns to one
     * with 30 days, the day becomes 30.
     */
    public final void onMonthChanged(Calendar calendar, NumberPicker picker, int oldVal, int newVal) {
        updateDayRange();
        dayPicker.setValue(Math.min(calendar.get(Calendar.DAY_OF_MONTH), dayPicker.getMaxValue()));
    }

    /**
     * Rebuilds the day wheel for the chosen year and month. Day is set to 1 last, so the lenient
     * Calendar never carries an oversized day into the next month. Rolling back one day from the
     * 1st wraps to that month's last day without moving the month.
     */
    public final void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearPicker.getValue());
        calendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // 获取当前月份的最大天数
        calendar.roll(Calendar.DAY_OF_MONTH, -1);
        int currentDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Labels are cleared before the range changes, so the old array sized for the previous
        // month is never paired with the new maximum. A fresh array of exactly currentDay labels
        // then follows, and a leap-year February ends with 29.
        dayPicker.setDisplayedValues(null);
        dayPicker.setMaxValue(currentDay);
        dayPicker.setDisplayedValues(IntStream.range(1, currentDay + 1)
                .mapToObj((s) -> s + "日").toArray(String[]::new));
    }

    public final void onCancelClick(View v) {
        dismiss();
    }

    public final void onConfirmClick(View v) {
        // The month is shifted back to Calendar's zero-based numbering and seconds are zeroed,
        // while milliseconds keep whatever getInstance held. This method does not dismiss the
        // sheet.
        Calendar finalCalendar = Calendar.getInstance();
        finalCalendar.set(
                yearPicker.getValue(),
                monthPicker.getValue() - 1,
                dayPicker.getValue(),
                hourPicker.getValue(),
                minutePicker.getValue(),
                0);
        if (dateTimeListener != null) {
            dateTimeListener.onDateTimeSet(finalCalendar.getTime());
        }
    }

    // 外部接口
    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        yearPicker.setValue(calendar.get(Calendar.YEAR));
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day wheel takes the given month's length first, so day 31 is not wrapped to 1.
        updateDayRange();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    public void setOnDateTimeChanged(DateTimeListener listener) {
        this.dateTimeListener = listener;
    }

    public void setTintColor(int color) {
        // Looks the confirm button up again instead of keeping a reference to it.
        TextView okBtn = findViewById(R.id.P7);
        ThemeColors.applyTintedText(okBtn, color);
    }

    // 回调接口
    public interface DateTimeListener {
        void onDateTimeSet(Date date);
    }
}
