/*
 * Static helpers shared by the model classes: localized lookup in brand JSON, a pressed-state
 * color list, null-safe string and date helpers, and fixed-pattern date parsing and formatting.
 * The shared format objects are used through formatDate and parseDate. Both return null for null
 * input, and parseDate also returns null on a parse failure instead of throwing.
 */
package com.talratia.model;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** General utility functions */
public class Utils {

	public static final Object NULL = JSONObject.NULL;

	/** ATTN: may return non-null values that are not translations */
	public static Object getLocalizedValue(Locale locale, JSONObject root, String name) {
		// The top-level value is the fallback when no language- or country-specific entry exists.
		Object match = root.opt(name);
		final String language = locale.getLanguage();
		final String country = locale.getCountry();
		// the country entry is nested inside the language entry
		JSONObject nested = root;
		// For example, with root {"message": "A", "en": {"message": "B", "US": {"message": "C"}}},
		// en_US gives "C". en_GB gives "B" because "GB" is absent, and fr gives "A".
		for (final String code : new String[] { language, country }) {
			nested = nested.optJSONObject(code);
			if (nested == null) {
				break;
			}
			if (nested.has(name)) {
				match = nested.opt(name);
			}
		}
		// Never returns null; a missing name gives the JSON NULL sentinel, which hasValue rejects.
		return match == null ? NULL : match;
	}

	public static ColorStateList createPressedColorStateList(int colorNormal) {
		final float[] hsv = new float[3];
		Color.colorToHSV(colorNormal, hsv);
		// Scales the brightness to 80 percent, for example 0.5 becomes 0.4, giving a darker shade
		// with the same hue.
		hsv[2] = hsv[2] * 0.8f;
		final int colorPressed = Color.HSVToColor(hsv);
		// State sets are matched in order, and the empty set matches any state, so it has to stay
		// last.
		return new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_focused },
				new int[0] },
				new int[] { colorPressed, colorPressed, colorNormal });
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		// Only the first character changes, so "store" becomes "Store".
		return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
	}

	@SuppressWarnings("unchecked")
	public static <T> T firstNonNull(T...values) {
		for (T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public static Date copyDate(Date date) {
		if (date == null) {
			return null;
		}
		return new Date(date.getTime());
	}

	public static boolean equal(Object o1, Object o2) {
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);

	private static String formatDate(DateFormat format, Date date) {
		return date != null ? format.format(date) : null;
	}

	public static String formatDateOnly(Date date) {
		return formatDate(DATE_FORMAT, date);
	}

	public static String formatDateTime(Date date) {
		return formatDate(DATE_TIME_FORMAT, date);
	}

	public static String formatTimeOnly(Date date) {
		return formatDate(TIME_FORMAT, date);
	}

	public static int getUtcOffsetMinutes() {
		final TimeZone timeZone = TimeZone.getDefault();
		// The sign is inverted: for UTC+2 the raw offset of 7,200,000 ms gives -120, and daylight
		// time gives -180.
		int result = timeZone.getRawOffset() / -60000;
		if (timeZone.inDaylightTime(new Date())) {
			result -= 60;
		}
		return result;
	}

	public static boolean hasValue(final Object value) {
		// Also rejects the literal string "null", which is what toString gives for the JSON NULL
		// sentinel.
		return value != null && value != NULL && !value.equals("null");
	}

	public static JSONObject getNestedObject(JSONObject object, String key)
			throws JSONException {
		JSONObject result = object;
		// For example, "a.b.c" descends into "a", then "b", and then returns "c"; any missing
		// level throws JSONException.
		while (key.indexOf('.') >= 0) {
			int dotPos = key.indexOf('.');
			String head = key.substring(0, dotPos);
			key = key.substring(dotPos + 1);
			result = result.getJSONObject(head);
		}
		result = result.getJSONObject(key);
		return result;
	}

	public static Date parseDate(DateFormat format, String str) {
		if (format == null || str == null) {
			return null;
		}
		try {
			return format.parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
	/**
	 * Copies top-level keys only; nested objects and arrays stay as JSON types, and JSON nulls
	 * stay as the NULL sentinel.
	 */
	public static Map<String, Object> parseJsonToMap(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		Map<String, Object> jsonMap = new HashMap<String, Object>(jsonObject.length());
		String key;
		for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {
			key = i.next();
			jsonMap.put(key, jsonObject.get(key));
		}
		return jsonMap;
	}

	public static Date parseDateOnly(String str) {
		return parseDate(DATE_FORMAT, str);
	}

	public static Date parseDateTime(String str) {
		return parseDate(DATE_TIME_FORMAT, str);
	}
}
