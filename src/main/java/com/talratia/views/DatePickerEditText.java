package com.talratia.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An EditText that is not typed into: a tap opens a date picker limited to the min and max dates,
 * and the chosen date is shown in the device's date format.
 */
public class DatePickerEditText extends EditText {

    public interface OnDateChangeListener {
        void onDateChanged(DatePickerEditText picker, Date oldDate, Date newDate);
    }

    private final List<OnDateChangeListener> listeners = new ArrayList<>();
    /**
     * Held as given; a date set from code keeps its time of day.
     */
    private Date date;
    private Date minDate;
    private Date maxDate;

    public DatePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No keyboard and no focus, so the text is only changed through the picker.
        setInputType(InputType.TYPE_NULL);
        setFocusable(false);
        setOnClickListener(v -> showPicker());
    }

    /**
     * Returns a copy of the date at midnight, local time.
     */
    public static Date clearTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public Date getDate() {
        return date;
    }

    /**
     * Shows the date, or clears the text for null, and tells the listeners when it changed.
     */
    public void setDate(Date newDate) {
        Date oldDate = date;
        date = newDate;
        // The medium date style of the default locale.
        setText(newDate != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(newDate) : "");
        // Listeners hear only a real change; setting an equal date again is silent. They are
        // copied so one may add a listener while called.
        if (oldDate == null ? newDate != null : !oldDate.equals(newDate)) {
            for (OnDateChangeListener listener : new ArrayList<>(listeners))
                listener.onDateChanged(this, oldDate, newDate);
        }
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void addDateChangeListener(OnDateChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Opens the picker at the current date, or at today kept within the limits.
     */
    private void showPicker() {
        // A disabled field ignores taps.
        if (!isEnabled())
            return;
        // Today at midnight, so it compares with limits that start at midnight.
        Date start = date != null ? date : clearTime(new Date());
        if (minDate != null && start.before(minDate))
            start = minDate;
        if (maxDate != null && start.after(maxDate))
            start = maxDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                (DatePicker view, int year, int month, int dayOfMonth) -> onDatePicked(year, month, dayOfMonth),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (minDate != null)
            dialog.getDatePicker().setMinDate(minDate.getTime());
        // The maximum is only applied when it is not before the minimum; equal limits allow one
        // day.
        if (maxDate != null && (minDate == null || !maxDate.before(minDate)))
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        dialog.show();
    }

    private void onDatePicked(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // Cleared so the time fields are zero and the date is midnight, local time; the picker's
        // month is 0-based, as Calendar's is.
        cal.clear();
        cal.set(year, month, dayOfMonth);
        setDate(cal.getTime());
    }
}
