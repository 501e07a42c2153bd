/*
 * Describes the input fields of a check-in form: width, label, length and value limits, type, and
 * a typeInfo JSON string. Fields come either from three built-in lists or from a JSON array
 * through parseList and parseField. The built-in lists are created lazily from app strings on
 * first request. Label, placeholder and help text are read from typeInfo on demand and cached per
 * locale in localizedStrings, falling back to the constructor values. Choices, options, extra and
 * small also come from typeInfo, which is parsed again at each call.
 */
package com.talratia.model;

import android.app.Application;

import com.talratia.NCIApp;
import com.talratia.lifelabs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormField {
	
	public enum FieldType {
		TEXT("text"),
		NAME("name"),
		PHONE("phone"),
		DATE("date"),
		NUMBER("number"),
		DIGITS("digits"),
		EMAIL("email"),
		CHECKBOX("checkbox"),
		SELECT("select"),
		LABEL("label")
		;
		private final String value;
		private FieldType(String value) { this.value = value; }
		/**
		 * A type string that matches no constant becomes TEXT rather than failing.
		 */
		static FieldType fromValue(String value) {
			for (FieldType field : values())
				if (field.value.equals(value))
					return field;
			return TEXT;
		}
	}
	
	public enum FieldWidth {
		FULL(0),
		HALF(1), 
		JOIN_RIGHT(2),
		JOIN_LEFT(3),
		BREAK_HALF(4)
		;
		private final int columns;
		private FieldWidth(int columns) { this.columns = columns; }
		/**
		 * Maps the displayType number to a width, for example 4 to BREAK_HALF; any unlisted number
		 * becomes FULL.
		 */
		static FieldWidth fromColumns(int columns) {
			for (FieldWidth column : values())
				if (column.columns == columns)
					return column;
			return FULL;
		}
	}

    /**
     * Each list is built once, on its first request, with labels taken from app strings at that
     * moment. Arrays.asList makes it fixed-size, so items can be replaced but not added or
     * removed.
     */
    private static List<FormField> fullFields, halfFields, waitListFields;
    
    public static List<FormField> getFullFields() {
    	if (fullFields == null) {
            Application app = NCIApp.getInstance();
    		fullFields = Arrays.asList(
                    new FormField(FieldWidth.FULL, app.getString(R.string.Name), 35, null, 1, null, "name", app.getString(R.string.First_Last), true, FieldType.NAME, "{\"fr\":{\"h\":\"Pr\u00e9nom, Nom de famille\",\"l\":\"Nom\"}}"),
                    new FormField(FieldWidth.FULL, app.getString(R.string.Phone), 10, null, 7, null, "phone", "(###) ###-####", false, FieldType.PHONE, "{\"fr\":{\"l\":\"T\u00e9l\u00e9phone\"}}")
    		);
    	}

    	return fullFields;
    }

    public static List<FormField> getHalfFields() {
        if (halfFields == null) {
            Application app = NCIApp.getInstance();
            halfFields = Arrays.asList(
                    new FormField(FieldWidth.HALF, app.getString(R.string.First_Name), 35, null, 1, null, "name", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Prénom\"}}"),
                    new FormField(FieldWidth.HALF, app.getString(R.string.Last_Name), 35, null, 1, null, "lastName", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Nom de famille\"}}"),
                    new FormField(FieldWidth.HALF, app.getString(R.string.Phone), 10, null, 7, null, "phone", "(###) ###-####", false, FieldType.PHONE, "{\"fr\":{\"l\":\"Téléphone\"}}"),
                    new FormField(FieldWidth.HALF, app.getString(R.string.Birthdate), -1, "PT0S", -1, "1899-01-01", "birthDate", app.getString(R.string.Mth_dd_yyyy), true, FieldType.DATE, "{\"fr\":{\"h\":\"jj mmm aaaa\",\"l\":\"Date de naissance\"}}")
            );
        }

        return halfFields;
    }

    /**
     * The guest count takes one character with values 1 to 5, given as strings in minValue and
     * maxValue. The last-initial field takes exactly one character, and the phone field exactly
     * four digits.
     */
    public static List<FormField> getWaitListFields() {
        if (waitListFields == null) {
            Application app = NCIApp.getInstance();
            waitListFields = Arrays.asList(
                    new FormField(FieldWidth.FULL, app.getString(R.string.Your_name_will_be_added_to_the_wait_list), -1, null, -1, null, "label", null, false, FieldType.LABEL, "{\"fr\":{\"l\":\"Votre nom sera ajouté à la liste d'attente et à l'écran de l'accueil pour le point de service que vous avez sélectionné.\"}}"),
                    new FormField(FieldWidth.HALF, app.getString(R.string.First_Name), 35, null, 1, null, "name", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Prénom\"}}"),
                    new FormField(FieldWidth.HALF, app.getString(R.string.Last_initial), 1, null, 1, null, "lastName", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Initiale du nom de famille\"}}"),
                    new FormField(FieldWidth.HALF, app.getString(R.string.pound_Guests), 1, "5", 1, "1", "numberOfCustomers", null, false, FieldType.NUMBER, "{\"fr\":{\"l\":\"# Clients\"}}"),
                    new FormField(FieldWidth.BREAK_HALF, app.getString(R.string.Phone_Last_4_Digits), 4, null, 4, null, "phone", "####", false, FieldType.DIGITS, "{\"fr\":{\"l\":\"Téléphone (derniers 4 chiffres)\"}}")
            );
        }

        return waitListFields;
    }

	
	private final FieldWidth width;
	private final String defaultLabel;
	private final Integer maxLength;
	private final String maxValue;
	private final Integer minLength;
	private final String minValue;
	private final String name;
	private final String placeholder;
	private final boolean required;
	private final FieldType type;
	private final String typeInfo;
	/**
	 * Keyed by Locale.toString(), then by a short key such as l, h or m; values are strings or
	 * Utils.NULL.
	 */
	private final Map<String, Map<String, Object>> localizedStrings;

	private FormField(FieldWidth width,
					  String label,
					  Integer maxLength,
					  String maxValue,
					  Integer minLength,
					  String minValue,
					  String name,
					  String placeholder,
					  boolean required,
					  FieldType type,
					  String typeInfo
	) {
		this.width = width;
		defaultLabel = label;
		this.maxLength = maxLength;
		this.maxValue = maxValue;
		this.minLength = minLength;
		this.minValue = minValue;
		this.name = name;
		this.placeholder = placeholder;
		this.required = required;
		this.type = type;
		this.typeInfo = typeInfo;
		localizedStrings = new HashMap<>();
	}

	/**
	 * Returns Utils.NULL when typeInfo is absent or not a JSON object, so such fields always use
	 * their constructor label and placeholder.
	 */
	private Object lookupLocalized(String key) {
		JSONObject typeInfoJson = parseTypeInfo();
		if (typeInfoJson == null)
			return Utils.NULL;
		return Utils.getLocalizedValue(Locale.getDefault(), typeInfoJson, key);
	}

	/**
	 * formField, displayType, name and the type attribute are required, and a missing one throws
	 * JSONException. Missing lengths arrive as -1 and are stored as null, and a missing required
	 * flag reads as false.
	 */
	private static FormField parseField(JSONObject obj) throws JSONException {
		JSONObject attr = obj.getJSONObject("formField");
		
		int maxLen = attr.optInt("maxLength", -1);
		int minLen = attr.optInt("minLength", -1);
		String maxVal = attr.optString("maxValue", null),
				minVal = attr.optString("minValue", null);
		
		FormField field = new FormField(
				FieldWidth.fromColumns(obj.getInt("displayType")),
				attr.optString("label", null),
				maxLen == -1 ? null : maxLen,
				maxVal == "null" ? null : maxVal,
				minLen == -1 ? null : minLen,
				minVal == "null" ? null : minVal,
				obj.getString("name"),
				attr.optString("placeholder", null),
				attr.optBoolean("required"),
				FieldType.fromValue(attr.getString("type")),
				attr.optString("typeInfo", null)
		);
		return field;
	}

	/**
	 * The TreeMap orders fields by displayOrder, so input orders 3, 1, 2 come back as 1, 2, 3; a
	 * repeated displayOrder keeps only the later field.
	 */
	static List<FormField> parseList(JSONArray list) throws JSONException {
		SortedMap<Integer, FormField> fieldMap= new TreeMap<>();
		int length = list.length();
		for (int i = 0; i < length; i++) {
			JSONObject obj = list.getJSONObject(i);
			Integer displayOrder = obj.getInt("displayOrder");
			FormField field = parseField(obj);
			fieldMap.put(displayOrder, field);
		}
		
		return new ArrayList<>(fieldMap.values());
	}

	private Map<String, Object> getLocaleStrings(Locale locale) {
		Map<String, Object> strings = localizedStrings.get(locale.toString());
		if (strings == null) {
			strings = new HashMap<>();
			localizedStrings.put(locale.toString(), strings);
		}
		return strings;
	}


	// Results are cached per locale; Utils.NULL marks a value that is not present.
	private String getLocalized(String name, String defaultValue) {
		Map<String, Object> strings = getLocaleStrings(Locale.getDefault());
		Object value = strings.get(name);
		if (value == null) {
			value = lookupLocalized(name);
			strings.put(name, value);
		}
		
		// A cached Utils.NULL returns the given default, such as the app-string label of a
		// built-in field whose typeInfo has no l entry for the locale.
		return value == Utils.NULL ? defaultValue : (String)value;
	}



	/**
	 * A missing typeInfo, a missing array or a null item gives an empty unmodifiable list rather
	 * than a partial one.
	 */
	private List<String> readStringList(String name) {
		JSONObject typeInfoJson = parseTypeInfo();
		if (typeInfoJson == null)
			return Collections.emptyList();

		JSONArray arr = typeInfoJson.optJSONArray(name);
		if (arr == null)
			return Collections.emptyList();
		
		List<String> res = new ArrayList<>(arr.length());
		for (int i = 0; i < arr.length(); i++) {
			String val = arr.optString(i);
			if (val == null)
				return Collections.emptyList();
			
			res.add(val);
		}
		
		return res;
	}
	/**
	 * No result is kept between calls; text that does not start with an opening brace, or fails to
	 * parse, counts as no typeInfo.
	 */
	private JSONObject parseTypeInfo() {
		JSONObject typeInfoJson = null;
		if (typeInfo != null && typeInfo.startsWith("{")) {
			try {
				typeInfoJson = new JSONObject(typeInfo);
			} catch (JSONException ex) {
			}
		}
		return typeInfoJson;
	}
	
	public List<String> getChoices() { return readStringList("c"); }
	
	public FieldWidth getWidth() { return width; }
	
	public String getLabel() { return getLocalized("l", defaultLabel); }

	public Integer getMaxLength() { return maxLength; }
	
	public String getMaxValue() { return maxValue; }

	public String getHelpText() { return getLocalized("m", null); }

	public Integer getMinLength() { return minLength; }
	
	public String getMinValue() { return minValue; }
	
	public String getName() { return name; }
	
	/**
	 * The list is copied so a blank first entry can be added, even to the unmodifiable empty list;
	 * o values A and B give an empty string, A, B.
	 */
	public List<String> getOptions() {
		List<String> options = new ArrayList<>(readStringList("o"));
		options.add(0, "");
		return options;
	}	
	
	public String getPlaceholder() {
		return getLocalized("h", placeholder);
	}

	public FieldType getType() { return type; }

	public String getExtra() {
		JSONObject typeInfoJson = parseTypeInfo();
		// optString gives an empty string when k is absent, but the method returns null when there
		// is no typeInfo at all.
		return typeInfoJson == null ? null : typeInfoJson.optString("k");
	}

	public boolean isRequired() { return required; }

	public boolean isSmall() {
		JSONObject typeInfoJson = parseTypeInfo();
		return typeInfoJson != null && typeInfoJson.optBoolean("small");
	}

	/**
	 * Every field except numberOfCustomers counts as countable.
	 */
	public boolean isCountable() { return !getName().equals("numberOfCustomers"); }


}
