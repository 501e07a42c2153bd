/*
 * Loads the app's branding settings from two raw JSON resources and answers typed lookups for
 * labels, templates, flags and service filters. Each Branding wraps one JSON object and an
 * optional parent. Localized and raw lookups fall back to the parent when this object has nothing.
 * Branding lookups let the parent's override section win. Localized results are cached per locale
 * in localeCache, and unlocalized ones in cache, after a Converter turns the found string into a
 * String, Boolean or HtmlTemplate.
 */
package com.talratia.model;

import android.content.res.Resources;

import com.talratia.lifelabs.R;

import app.common.ColorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Branding {
	
	interface Converter<T, V> {
		V convert(T value);
	}
	
    /**
     * Set only by load, after both resources parse; it stays null before load runs and keeps its
     * old value if load throws.
     */
    public static Branding instance;

    /**
     * The default branding is parsed first with no parent, then the app branding with the default
     * as its parent, so any key missing from the app branding falls back to the default one. Read
     * and parse failures are rethrown as Error.
     */
    public static void load(Resources res) {
        try {
            String defaultBranding = ColorParser.readRawResource(res, R.raw.defaultbranding);
            Branding defaultBrandings = new Branding(new JSONObject(defaultBranding), null);
            String branding = ColorParser.readRawResource(res, R.raw.branding);
            Branding brandings = new Branding(new JSONObject(branding), defaultBrandings);
            instance = brandings;
        } catch (IOException ex) {
            throw new Error("Unable to read required data file", ex);
        } catch (JSONException ex) {
            throw new Error("Unable to parse required data file", ex);
        }
    }

	public MarkerStyle markerStyle;
	private final JSONObject json;
	private final Branding parent;
        /**
         * Keyed by name alone, so one name read through lookupBranding and lookupRaw shares one
         * entry; Utils.NULL records a name that was searched and not found.
         */
        private final Map<String, Object> cache = new HashMap<>();
        /**
         * Keyed by locale string, then by resource name
         */
        private final Map<String, Map<String, Object>> localeCache = new HashMap<>();
	
	public Branding(JSONObject json, Branding fallback) {
		this.json = json;
		parent = fallback;
		markerStyle = new MarkerStyle(json, fallback == null ? null : fallback.markerStyle);
	}
	
	/**
	 * Null and Utils.NULL both count as missing here, and a value missing along the whole chain
	 * comes back as Utils.NULL rather than null.
	 */
	private Object lookupLocalized(Locale locale, String localizedResource) {
		Object value = Utils.getLocalizedValue(locale, json, localizedResource);
		if (value == null || value == Utils.NULL) {
			if (parent != null)
				value = parent.lookupLocalized(locale, localizedResource);
		}

		return value == null ? Utils.NULL : value;
	}

	/**
	 * The parent is asked first with overrideOnly true, so only its override section is searched,
	 * and a value found there beats everything in this object. Then this object's override section
	 * is checked, and its branding section only when overrideOnly is false. Example: a default
	 * override.phi of true makes phi true even when the app branding sets branding.phi to false.
	 */
	private Object lookupBranding(String brandingResource, boolean overrideOnly) {
		Object value;
		if (parent != null) {
			value = parent.lookupBranding(brandingResource, true);
			if (value != Utils.NULL)
				return value;
		}
		
		JSONObject section = json.optJSONObject("override");
		if (section != null && section.has(brandingResource)) {
			// A key that is present but gives no string is stored as Utils.NULL, which ends the
			// search in this object instead of falling through to its branding section.
			String text = section.optString(brandingResource, null);
			value = text == null ? Utils.NULL : text;
		}
		else if (overrideOnly || (section = json.optJSONObject("branding")) == null || !section.has(brandingResource))
			value = Utils.NULL;
		else {
			String text = section.optString(brandingResource, null);
			value = text == null ? Utils.NULL : text;
		}
		
		return value;
	}
	
	/**
	 * Unlike lookupBranding, this object's own value wins over the parent's, and the result may be
	 * any JSON value, not only a string.
	 */
	private Object lookupRaw(String resourceName) {
		Object obj = json.opt(resourceName);
		if (obj == null) {
			if (parent != null)
				obj = parent.lookupRaw(resourceName);
		}
		
		return obj == null ? Utils.NULL : obj;
		
	}
	
        /**
         * A missing name reads as false, and conv_bool accepts only the exact lowercase string
         * true.
         */
        private boolean getBoolean(String resName, boolean isBranding) {
                Boolean value = resolveConverted(resName, isBranding, conv_bool);
		return value == null ? false : value;
	}
	
        private Map<String, Object> getLocaleCache(Locale locale) {
            Map<String, Object> localeValues = localeCache.get(locale.toString());
            if (localeValues == null)
                localeCache.put(locale.toString(), localeValues = new HashMap<>());
		
            return localeValues;
        }

		private <T> T resolve(String resourceName, Converter<String, T> converter) {
			return resolveForLocale(resourceName, converter, null);
		}
		
		/**
		 * A null locale means the default locale at the time of the call. A cached Utils.NULL is
		 * treated as a miss and looked up again, so only found values are served from the cache. A
		 * JSONArray skips the converter and is cached as it is, which is how getServiceFilters
		 * reads a list.
		 */
		private <T> T resolveForLocale(String resourceName, Converter<String, T> converter, Locale locale ) {
			if (locale == null)
				locale = Locale.getDefault();
			
			Map<String, Object> localeCache = getLocaleCache(locale);
			
			Object result = localeCache.get(resourceName);
			if (result == null || result == Utils.NULL) {
				Object localValue = lookupLocalized(locale, resourceName);
				if (localValue instanceof JSONArray)
					result = localValue;
				else
					result = localValue == Utils.NULL ? Utils.NULL : converter.convert((String)localValue);
				
				localeCache.put(resourceName, result);
			}
			
			return result == Utils.NULL ? null : (T)result;
		}

        /**
         * Unlike resolveForLocale, a cached Utils.NULL is returned as null without another lookup,
         * so a missing name is searched once per Branding.
         */
        private <T> T resolveConverted(String name, boolean isBranding, Converter<String, T> conv) {
                Object result = cache.get(name);
                if (result == null) {
                        Object value = isBranding ? lookupBranding(name, false) : lookupRaw(name);
                        result = value == Utils.NULL ? Utils.NULL : conv.convert((String) value);
                        cache.put(name, result);
                }

                return result == Utils.NULL ? null : (T) result;
        }
	
	/**
	 * Returns a new list on each call; a missing key gives an empty list, and any failure while
	 * reading the items gives an empty list rather than a partial one.
	 */
	public List<String> getServiceFilters(Locale locale) {
		JSONArray array = resolveForLocale("serviceFilters", null, locale);
		if (array == null)
			return new ArrayList<>();
		
		List<String> filters = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++)
				filters.add(array.getString(i));
			
			return filters;
		} catch (Exception ex) {
		}
		
		return new ArrayList<>();
	}

    public String getServiceSelectLabel() {
        String label = resolve("serviceSelectLabel", conv_string);
        return label;
    }

    public String getWaitExceedsClosingText() {
        String text = resolve("waitExceedsClosingText", conv_string);
        return text;
    }

    public boolean isPhiEnabled() {
        return getBoolean("phi", false);
    }

    public String translate(String text)
    {
        return markerStyle != null ? markerStyle.normalizeText(text) : text;
    }


    /**
     * Maps a filter in the current language to the English filter at the same position. Example:
     * French filters A, B, C and English filters X, Y, Z turn B, at index 1, into Y. A filter not
     * in the list keeps index 0 and yields the first English filter, and an English list too short
     * for the index yields an empty string.
     */
    public String toEnglishFilter(String filter)
    {
        String localeLanguage = Locale.getDefault().getLanguage();
        if (localeLanguage.equals(Locale.ENGLISH.getLanguage()))
            return filter;

        String finalFilter = filter;
        List<String> filters = getServiceFilters(null);
        int idx = 0;
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).equals(finalFilter)) {
                idx = i;
                break;
            }
        }

        filters = getServiceFilters(Locale.ENGLISH);
        if (filters == null || filters.size() <= idx)
            finalFilter = "";
        else
            finalFilter = filters.get(idx);

        return finalFilter;
    }
    public String getAppointmentSelectLabel() {
        String label = resolve("appointmentSelectLabel", conv_string);
        return label;
    }
    /**
     * Appointment templates fall back to the general template when their key is absent; the
     * cancelled and checked-in getters follow the same pattern.
     */
    public HtmlTemplate getCancelApptTemplate() {
        HtmlTemplate result = resolve("cancelApptTemplate", conv_template);

        return result == null ? getCancelTemplate() : result;
    }

    public HtmlTemplate getCancelTemplate() {
        HtmlTemplate result = resolve("cancelTemplate", conv_template);
        return result;
    }
    public HtmlTemplate getCancelledApptTemplate() {
        HtmlTemplate result = resolve("cancelledApptTemplate", conv_template);
        return result == null ? getCancelledTemplate() : result;
    }

    public HtmlTemplate getCancelledTemplate() {
        HtmlTemplate result = resolve("cancelledTemplate", conv_template);
        return result;
    }

    /**
     * Category is a top-level raw key, cached once and not per locale.
     */
    public String getCategory() {
		return resolveConverted("category", false, conv_string);
    }

    public String getCheckin() {
        String label = resolve("checkin", conv_string);
        return label;
    }

    public String getCheckinContinue() {
        String label = resolve("checkincontinue", conv_string);
        return label;
    }

    public String getCheckinFinish() {
        String label = resolve("checkinfinish", conv_string);

        return label;
    }

    public HtmlTemplate getCheckedInApptTemplate() {
        HtmlTemplate result = resolve("checkedInApptTemplate", conv_template);
        return result == null ? getCheckedInTemplate() : result;
    }

    public HtmlTemplate getCheckedInTemplate() {
        HtmlTemplate result = resolve("checkedInTemplate", conv_template);
        return result;
    }
    public String getClosingSoonText() {
        String label = resolve("closingSoonText", conv_string);
        return label;
    }

    public String getDefaultQuery() {
        return resolve("defaultQuery", conv_string);
    }

    public String getEmployeeSelectLabel() {
        String label = resolve("employeeSelectLabel", conv_string);
        return label;
    }

    public String getLocationType() {
        String label = resolve("locationType", conv_string);
        return label;
    }

    public String getNciCancelTitle() {
        String label = resolve("ncicanceltitle", conv_string);
        return label;
    }
    public String getNciTitle() {
        String label = resolve("ncititle", conv_string);
        return label;
    }
    public String getPersonalInfoLabel() {
        String label = resolve("personalInfoLabel", conv_string);
        return label;
    }

	/**
	 * Declared with the raw Converter type, so convert takes an Object and casts it to String
	 * before returning it unchanged.
	 */
	private static Converter<String, String> conv_string = new Converter() {
		public String passThrough(String value) {
			return value;
		}

		@Override
		public Object convert(Object value) {
			return passThrough((String) value);
		}
	};
	private static Converter<String, Boolean> conv_bool = new Converter<String, Boolean>() {
		@Override
		public Boolean convert(String value) {
			return "true".equals(value);
		}
	};
	private static Converter<String, HtmlTemplate> conv_template = new Converter<String, HtmlTemplate>() {
		@Override
		public HtmlTemplate convert(String value) {
			return HtmlTemplate.parseTemplate(value);
		}

	};
}
