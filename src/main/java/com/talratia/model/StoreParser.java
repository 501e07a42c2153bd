/*
 * Builds Store objects from JSON store records, reading required keys with the throwing getters
 * and optional keys with the opt getters and their defaults. The seven-day opening hours are read
 * last. parseStores applies parseStore to each element in order, so one malformed record aborts
 * the whole list.
 */
package com.talratia.model;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreParser {
	public Store parseStore(JSONObject store) throws ParseException, JSONException {
		Store result = new Store();
		result.setBrandName(store.getString("brandName"));
		result.setName(store.getString("name"));
		result.setLocation(new LatLng(store.getDouble("latitude"), store.getDouble("longitude")));
		result.setNumber(store.getString("number"));
		// The id sits two objects deep, under "objectId" then "idSnapshot"; a missing level throws
		// JSONException.
		result.setStoreId(Utils.getNestedObject(store, "objectId.idSnapshot").getLong("id"));
		result.setStreet(store.getString("street"));
		// optString gives an empty string for a missing key, which formatAddress treats as having
		// no second street line.
		result.setStreet2(store.optString("street2"));
		result.setCity(store.getString("city"));
		result.setState(store.getString("state"));
		result.setZipCode(store.getString("zipCode"));
		result.setPhone(store.getString("phone"));
		result.setChooseEmployee(store.getBoolean("chooseEmployee"));
		result.setCurrentEstimatedWaitTime(store.getInt("currentEstimatedWaitTime"));
		result.setStateFlag(store.optInt("stateFlag", 0));
		result.setProximity(store.optString("proximity"));
		// Missing minute fields default to 0 and missing booleans default to false.
		result.setMinutesUntilClose(store.optInt("minutesUntilClose"));
		result.setMinutesUnavailableAfterOpening(store.optInt("minutesUnavailableAfterOpening"));
		result.setMinutesUnavailableBeforeClosing(store.optInt("minutesUnavailableBeforeClosing"));
		result.setAppointmentBased(store.optBoolean("appointmentBased"));
		result.setCollectBirthDate(store.optBoolean("collectBirthDate"));
		result.setBeforeOpenSameDay(store.optBoolean("beforeOpenSameDay"));
		result.setCheckInBeforeOpenAllowed(store.optBoolean("checkInBeforeOpenAllowed"));
		result.setCheckInAllowedNow(store.optBoolean("checkInAllowedNow"));
		result.setCheckInDisabled(store.optBoolean("checkInDisabled"));
		result.setShouldEncryptCustomers(store.optBoolean("shouldEncryptCustomers"));
		// A missing key gives an empty string, which fails to parse in parseDateTime and leaves
		// the appointment time null.
		result.setNextAppointmentTime(Utils.parseDateTime(store.optString("nextAppointmentTime")));
		result.setMapIconOffsetDirection(store.optInt("mapIconOffsetDirection", 0));
		result.setInviteEnabled(store.optBoolean("inviteEnabled"));
		result.setArrivalConfirmationBeforeInvite(store.optBoolean("requireArrivalConfirmationBeforeInvite"));
		result.setMessagingRequiredForInvite(store.optBoolean("requireMessagingForInvite"));
		result.setUseCustomFields(store.optBoolean("useCustomFields"));
		// storeFormFields is required only when useCustomFields is true, and getJSONArray throws
		// if it is absent then.
		if (result.isUseCustomFields()) {
			result.setStoreFormFields(store.getJSONArray("storeFormFields"));
		}
		result.setBrandInfo(store.optJSONObject("brandInfo"));

		JSONArray opening_hours_jarray = store.getJSONArray("hours");
		int length = opening_hours_jarray.length();

				// Exactly seven entries are required, but their day numbers are not checked here;
				// a repeated day number replaces the earlier entry and leaves some day without
				// one.
				if (length != 7) {
					throw new JSONException("Wrong number of hours: " + length);
				}
				SparseArray<OpeningHours> openingHoursArray = new SparseArray<OpeningHours>(
						length);
				for (int j = 0; j < length; ++j) {
					// The cast throws ClassCastException if an entry is not a JSON object.
					JSONObject openingHoursJson = (JSONObject) opening_hours_jarray
							.get(j);
					// Time strings must match "HH:mm:ss.SSS", or ParseException propagates out of
					// parseStore.
					OpeningHours openingHour = new OpeningHours(
							openingHoursJson.getString("openTime"),
							openingHoursJson.getString("closeTime"),
							openingHoursJson.getInt("dayOfWeek"));
					// Keyed by the entry's own dayOfWeek, not by its position in the array.
					openingHoursArray.put(openingHour.getDayOfWeek(),
							openingHour);
				}
				result.setHours(openingHoursArray);
				return result;
	}

	public List<Store> parseStores(JSONArray storeJsonArray) throws ParseException, JSONException {
		int length = storeJsonArray.length();
		List<Store> stores = new ArrayList<Store>(length);
		JSONObject store;
		for (int i = 0; i < length; ++i) {
			store = storeJsonArray.getJSONObject(i);
			stores.add(parseStore(store));
		}
		return stores;
	}
}
