/*
 * Turns one day's open and close times, given as "HH:mm:ss.SSS" strings, into Date values and
 * formats them for display. Each Date is placed on the next date, counting today, that falls on
 * the stored weekday. Days are numbered Monday = 1 to Sunday = 7, and toMondayFirst and
 * toCalendarDay convert to and from Calendar's Sunday = 1 numbering. The day must be set before
 * either time, because both time setters read it to pick the date.
 */
package com.talratia.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Representation of a store's opening hours for a particular day of the week
 */
public class OpeningHours {

	public OpeningHours() {
	}

	protected Date openTime;
	protected Date closeTime;
	protected int dayOfWeek;


	/**
	 * The day is set first because the time setters read it; a string that does not match the
	 * pattern throws ParseException.
	 */
	public OpeningHours(String openTime, String closeTime, int dayOfWeek)
	throws ParseException {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS",
				Locale.US);
		this.setDayOfWeek(dayOfWeek);
		this.setOpenTime(timeFormat.parse(openTime));
		this.setCloseTime(timeFormat.parse(closeTime));
	}

	/**
	 * Sunday (Calendar value 1) becomes 7 and Monday (2) becomes 1; any value outside Calendar's
	 * day range is returned unchanged.
	 */
	public static int toMondayFirst(int calendarDayOfWeek) {
		switch (calendarDayOfWeek) {
		case Calendar.SUNDAY:
			return 7;
		case Calendar.MONDAY:
			return 1;
		case Calendar.TUESDAY:
			return 2;
		case Calendar.WEDNESDAY:
			return 3;
		case Calendar.THURSDAY:
			return 4;
		case Calendar.FRIDAY:
			return 5;
		case Calendar.SATURDAY:
			return 6;
		default:
			return calendarDayOfWeek;
		}
	}

	public static int toCalendarDay(int dayOfWeek) {
		switch (dayOfWeek) {
		case 1: return Calendar.MONDAY;
		case 2: return Calendar.TUESDAY;
		case 3: return Calendar.WEDNESDAY;
		case 4: return Calendar.THURSDAY;
		case 5: return Calendar.FRIDAY;
		case 6: return Calendar.SATURDAY;
		case 7: return Calendar.SUNDAY;
		default: return dayOfWeek;
		}
	}

	/**
	 * Drops a trailing ":00", so 9:00 becomes "9" while 9:30 stays "9:30".
	 */
	public String formatTimeShort(Date date) {
		String formatted = formatTime(date);
		return formatted.endsWith(":00") ? formatted.substring(0, formatted.length() - 3) : formatted;
		
	}
	
	public String formatTime(Date date) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.US);
		return timeFormat.format(date);
	}

	public Date getCloseTime() {
		return closeTime;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public Date getOpenTime() {
		return openTime;
	}
	
	/**
	 * True when the stored open and close instants are identical, such as two equal time strings
	 * placed on the same date.
	 */
	public boolean isAllDay() {
		return getOpenTime().equals(getCloseTime());
	}

	// calculate the correct Date value for the day
	public void setCloseTime(Date closeTime) {
		// Keeps the parsed time of day and replaces its date with today's date.
		Calendar today = new GregorianCalendar(Locale.US);
		Calendar calendar = new GregorianCalendar(Locale.US);
		calendar.setTime(closeTime);
		calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

		// Moves forward one day at a time until the weekday matches, so the result is within the
		// next seven days; for example, if today is Wednesday and the day is 5, the date becomes
		// Friday. The loop only ends when dayOfWeek is 1 to 7.
		while (toMondayFirst(calendar.get(Calendar.DAY_OF_WEEK)) != this.getDayOfWeek()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		this.closeTime = calendar.getTime();
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	// calculate the correct Date value for the day
	public void setOpenTime(Date openTime) {
		Calendar today = new GregorianCalendar(Locale.US);
		Calendar calendar = new GregorianCalendar(Locale.US);
		calendar.setTime(openTime);
		calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

		while (toMondayFirst(calendar.get(Calendar.DAY_OF_WEEK)) != this.getDayOfWeek()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		this.openTime = calendar.getTime();
	}
}
