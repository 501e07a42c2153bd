/*
 * Keeps one store's parsed data and merges refreshed copies of it through update. update copies
 * every scalar field but leaves services, employees, employee waits, the store id and the listener
 * lists untouched. Services, employees and per-employee waits arrive through their own setters,
 * and each setter stamps an uptime timestamp and runs only its own listener list when the data
 * changed. update runs the change listeners. Form fields are built lazily by getFormFields and
 * cached until update clears them.
 */
package com.talratia.model;

import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import app.common.Refresher;
import app.common.Updatable;
import app.common.UpdatableList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one store's data plus its services, employees and their waits, and notifies separate listener
 * lists when each of them changes.
 */
public class Store implements Updatable<Store> {
	private String brandName;
	private String name;
	private String number;
	private String phone;
	private String street;
	private String street2;
	private String city;
	private String state;
	private String zipCode;
	private LatLng location;
	private int mapIconOffsetDirection;
	/**
	 * Keyed by each entry's Monday-first day of week, 1 to 7.
	 */
	private SparseArray<OpeningHours> hours;
	private long storeId;
	private boolean chooseEmployee;
	private boolean appointmentBased;
	private boolean collectBirthDate;
	private boolean beforeOpenSameDay;
	private boolean checkInBeforeOpenAllowed;
	private boolean checkInAllowedNow;
	private boolean checkInDisabled;
	/**
	 * Minutes; a negative value shows as "N/A" in getWaitTimeText and is also what
	 * getEmployeeWaitMinutes returns for negative ids.
	 */
	private int currentEstimatedWaitTime;
	private boolean inviteEnabled;
	private boolean arrivalConfirmationBeforeInvite;
	private boolean messagingRequiredForInvite;
	private Date nextAppointmentTime;
	private int stateFlag;
	private String proximity;
	private int minutesUntilClose;
	public int minutesUnavailableAfterOpening;
	public int minutesUnavailableBeforeClosing;
	private boolean useCustomFields;
	private JSONArray storeFormFields;
	/**
	 * Cache for getFormFields; null means not yet computed, and update resets it to null.
	 */
	private List<FormField> customFields;
	public JSONObject brandInfo;
	private boolean shouldEncryptCustomers;
	/**
	 * Wait minutes keyed by employee id; null until setEmployeeWaitTimes first runs, and replaced
	 * only when the contents differ.
	 */
	private LongSparseArray<Integer> employeeWaitTimes;
	/**
	 * These three hold SystemClock.uptimeMillis() readings, which count from boot, so compare them
	 * only with other uptime readings and not with wall-clock time.
	 */
	private long servicesUpdatedAt;
	private long employeesUpdatedAt;
	private long employeeWaitTimesUpdatedAt;

	/**
	 * Starts with empty service and employee lists and empty listener lists, so the has, get and
	 * add methods work before any data arrives.
	 */
	public Store() {
		services = new UpdatableList<ServiceOption>(0);
		employees = new UpdatableList<Employee>(0);

		serviceListeners = new ArrayList<Refresher>(1);
		employeeListeners = new ArrayList<Refresher>(1);
		waitTimeListeners = new ArrayList<Refresher>(1);
		changeListeners = new ArrayList<Refresher>(1);
	}

	public long getServicesUpdatedAt() {
		return servicesUpdatedAt;
	}

	public void setHours(final SparseArray<OpeningHours> hours) {
		this.hours = hours;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setInviteEnabled(final boolean inviteEnabled) {
		this.inviteEnabled = inviteEnabled;
	}

	public int getMapIconOffsetDirection() {
		return mapIconOffsetDirection;
	}

	public void setLocation(final LatLng geopoint) {
		this.location = geopoint;
	}

	public int getMinutesUnavailableAfterOpening() {
		return minutesUnavailableAfterOpening;
	}

	public void setMapIconOffsetDirection(
			final int mapIconOffsetDirection) {
		this.mapIconOffsetDirection = mapIconOffsetDirection;
	}

	public int getMinutesUnavailableBeforeClosing() {
		return minutesUnavailableBeforeClosing;
	}

	public void setMinutesUnavailableAfterOpening(
			final int minutesUnavailableAfterOpening) {
		this.minutesUnavailableAfterOpening = minutesUnavailableAfterOpening;
	}

	public int getMinutesUntilClose() {
		return minutesUntilClose;
	}

	public void setMinutesUnavailableBeforeClosing(
			final int minutesUnavailableBeforeClosing) {
		this.minutesUnavailableBeforeClosing = minutesUnavailableBeforeClosing;
	}

	public String getName() {
		return name;
	}

	public void setMinutesUntilClose(final int minutesUntilClose) {
		this.minutesUntilClose = minutesUntilClose;
	}

	public Date getNextAppointmentTime() {
		return Utils.copyDate(nextAppointmentTime);
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setNextAppointmentTime(final Date nextAppointmentTime) {
		this.nextAppointmentTime = Utils.copyDate(nextAppointmentTime);
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getProximity() {
		return proximity;
	}

	/**
	 * Read-only view of the live list, so later setServices calls show through views already
	 * handed out.
	 */
	public List<ServiceOption> getServices() {
		return Collections.unmodifiableList(services);
	}

	public void setServices(final List<ServiceOption> services) {
		// Stamped on every call, even when nothing changed, so it records the last delivery rather
		// than the last change.
		servicesUpdatedAt = SystemClock.uptimeMillis();
		// Listeners run only when addOrUpdateAll returns true.
		if (this.services.addOrUpdateAll(services)) {
			for (Refresher listener : this.serviceListeners) {
				listener.execute();
			}
		}
	}

	/**
	 * Final and filled in place through addOrUpdateAll, so the read-only views returned by
	 * getServices and getEmployees stay attached to current data.
	 */
	private final UpdatableList<ServiceOption> services;
	private final UpdatableList<Employee> employees;

	public boolean isArrivalConfirmationBeforeInvite() {
		return arrivalConfirmationBeforeInvite;
	}

	public void setProximity(final String proximity) {
		this.proximity = proximity;
	}

	public boolean isMessagingRequiredForInvite() {
		return messagingRequiredForInvite;
	}

	public void setStoreFormFields(final JSONArray storeFormFields) {
		this.storeFormFields = storeFormFields;
	}

	public String getState() {
		return state;
	}

	public void setArrivalConfirmationBeforeInvite(final boolean value) {
		this.arrivalConfirmationBeforeInvite = value;
	}

	public int getStateFlag() {
		return stateFlag;
	}

	public void setMessagingRequiredForInvite(final boolean value) {
		this.messagingRequiredForInvite = value;
	}

	public long getStoreId() {
		return storeId;
	}

	public void setShouldEncryptCustomers(boolean shouldEncrypt) {
		this.shouldEncryptCustomers = shouldEncrypt;
	}

	public void setState(final String state) {
		this.state = state;
	}

	public void setStateFlag(final int stateFlag) {
		this.stateFlag = stateFlag;
	}

	public void setStoreId(final long storeId) {
		this.storeId = storeId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(final String number) {
		this.number = number;
	}

	public boolean isUseCustomFields() {
		return useCustomFields;
	}

	public int getCurrentEstimatedWaitTime() {
		return currentEstimatedWaitTime;
	}

	/**
	 * For example, 1200 gives "999", 15 gives "15" and -1 gives "N/A".
	 */
	public String getWaitTimeText() {
		// we don't show more than three digits
		int wait = (currentEstimatedWaitTime > 999 ? 999
				: currentEstimatedWaitTime);
		return wait >= 0 ? "" + wait : "N/A";
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setUseCustomFields(final boolean useCustomFields) {
		this.useCustomFields = useCustomFields;
	}

	/**
	 * Null wait times mean no wait data; otherwise there must be at least as many wait entries as
	 * employees.
	 */
	public boolean hasEmployeeWaitTimes() {
		// For example, with three employees, two wait entries give false and three give true; with
		// no employees, any non-null array gives true.
		return employeeWaitTimes != null && employeeWaitTimes.size() >= employees.size();
	}

	public void setCurrentEstimatedWaitTime(final int currentEstimatedWaitTime) {
		this.currentEstimatedWaitTime = currentEstimatedWaitTime;
		SystemClock.uptimeMillis();
	}

	public boolean hasEmployees() {
		return employees.size() > 0;
	}

	public void setZipCode(final String zipCode) {
		this.zipCode = zipCode;
	}

	public boolean hasServices() {
		return services.size() > 0;
	}

	public boolean isAppointmentBased() {
		return appointmentBased;
	}

	/**
	 * Maps a field name to its getter; names not listed here, such as hours or the flags, give
	 * null.
	 */
	public Object getFieldValue(String fieldName) {
		if (fieldName.equals("brandName")) {
			return getBrandName();
		} else if (fieldName.equals("number")) {
			return getNumber();
		} else if (fieldName.equals("name")) {
			return getName();
		} else if (fieldName.equals("street")) {
			return getStreet();
		} else if (fieldName.equals("street2"))	{
			return getStreet2();
		} else if (fieldName.equals("city")) {
			return getCity();
		} else if (fieldName.equals("state")) {
			return getState();
		} else if (fieldName.equals("zipCode")) {
			return getZipCode();
		} else if (fieldName.equals("phone")) {
			return getPhone();
		} else if (fieldName.equals("proximity")) {
			return getProximity();
		}
		return null;
	}

	public boolean isBeforeOpenSameDay() {
		return beforeOpenSameDay;
	}

	public boolean isCheckInAllowedNow() {
		return checkInAllowedNow;
	}

	private final List<Refresher> waitTimeListeners;
	public void addWaitTimeListener(Refresher listener) {
		waitTimeListeners.add(listener);
	}

	public boolean isCheckInBeforeOpenAllowed() {
		return checkInBeforeOpenAllowed;
	}

	private final List<Refresher> employeeListeners;
	public void addEmployeeListener(Refresher listener) {
		employeeListeners.add(listener);
	}

	public boolean isCheckInDisabled() {
		return checkInDisabled;
	}

	private final List<Refresher> serviceListeners;
	public void addServiceListener(Refresher listener) {
		serviceListeners.add(listener);
	}

	public boolean isChooseEmployee() {
		return chooseEmployee;
	}

	private final List<Refresher> changeListeners;
	public void addChangeListener(Refresher listener) {
		changeListeners.add(listener);
	}

	public boolean isCollectBirthDate() {
		return collectBirthDate;
	}

	/**
	 * Depends on the device's current weekday through getTodayCloseTime.
	 */
	public String getTodayCloseTimeText() {
		return Utils.formatTimeOnly(getTodayCloseTime());
	}

	/**
	 * One-line form that leaves out street2 and proximity, unlike formatAddress.
	 */
	public String getAddressLine() {
		return street + ", " + city + ", " + state + " " + zipCode;
	}

	/**
	 * Picks today's weekday from the default calendar; this needs hours to be set with an entry
	 * for that weekday before it can return a time.
	 */
	public Date getTodayCloseTime() {
		final OpeningHours todayHours = getHoursForCalendarDay(Calendar
				.getInstance().get(Calendar.DAY_OF_WEEK));
		return todayHours.getCloseTime();
	}

	public String getFullAddress() {
		return formatAddress(true);
	}

	public String getStreet() {
		return street;
	}

	/**
	 * Adds proximity in parentheses on its own line when asked for and non-empty, then street,
	 * then street2 on its own line when non-empty, then "city, state zip". Street, city, state and
	 * zip are appended as they are, so a null shows as the text "null".
	 */
	public String formatAddress(boolean showProximity) {
		StringBuilder stCityBuilder = new StringBuilder();
		if (showProximity && proximity != null && proximity.length() > 0) {
			stCityBuilder.append('(').append(proximity).append(")\n");
		}
		stCityBuilder.append(street);
		if (street2 != null && street2.length() > 0) {
			stCityBuilder.append('\n').append(street2);
		}
		stCityBuilder.append('\n').append(city).append(", ").append(state)
				.append(' ').append(zipCode);
		return stCityBuilder.toString();
	}

	public String getStreet2() {
		return street2;
	}

	public void removeWaitTimeListener(Refresher listener) {
		waitTimeListeners.remove(listener);
	}

	public JSONObject getBrandInfo() {
		return brandInfo;
	}

	public void removeEmployeeListener(Refresher listener) {
		employeeListeners.remove(listener);
	}

	public String getEmergencyMessage() {
		return getLocalizedField("emergency");
	}

	public void removeServiceListener(Refresher listener) {
		serviceListeners.remove(listener);
	}

	public String getHoursFooter() {
		return getLocalizedField("hoursFooter");
	}

	public void removeChangeListener(Refresher listener) {
		changeListeners.remove(listener);
	}

	public String getMessage() {
		return getLocalizedField("message");
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * Returns null when brandInfo is absent or the lookup finds nothing. For a missing name
	 * getLocalizedValue returns the JSON NULL sentinel, whose string form "null" hasValue rejects.
	 */
	public String getLocalizedField(String name) {
		if (getBrandInfo() != null) {
			final Object text = Utils.getLocalizedValue(Locale.getDefault(),
					getBrandInfo(), name);
			final String textStr = text.toString();
			if (Utils.hasValue(textStr)) {
				return textStr.toString();
			}
		}
		return null;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setAppointmentBased(boolean appointmentBased) {
		this.appointmentBased = appointmentBased;
	}

	public String getCity() {
		return city;
	}

	public void setBeforeOpenSameDay(boolean beforeOpenSameDay) {
		this.beforeOpenSameDay = beforeOpenSameDay;
	}

	public void setBrandInfo(JSONObject brandInfo) {
		this.brandInfo = brandInfo;
	}

	/**
	 * Negative ids return the current wait time rather than an employee's; unknown ids and missing
	 * wait times give -1.
	 */
	public int getEmployeeWaitMinutes(long employeeId) {
		if (employeeId < 0) {
			// negative ids fall back to the current wait time
			return getCurrentEstimatedWaitTime();
		} else {
			return this.employeeWaitTimes != null ? this.employeeWaitTimes.get(employeeId, -1)
					: -1;
		}
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public List<Employee> getEmployees() {
		return Collections.unmodifiableList(employees);
	}

	public void setCheckInAllowedNow(boolean checkInAllowedNow) {
		this.checkInAllowedNow = checkInAllowedNow;
	}

	/**
	 * The client name "Acme-Labs" takes precedence over the birth-date flag. Otherwise, collecting
	 * a birth date selects the half field set and anything else selects the full set.
	 */
	private List<FormField> defaultFields(String clientName) {
		List<FormField> fields;
		if (clientName.equals("Acme-Labs")) {
			fields = FormField.getWaitListFields();
		} else if (isCollectBirthDate()) {
			fields = FormField.getHalfFields();
		} else {
			fields = FormField.getFullFields();
		}
		return fields;
	}

	/**
	 * Computed once and cached, so clientName matters only on the first call after construction or
	 * update; later calls return the cached list whatever name they pass. A parse error is logged
	 * and falls back to the default fields.
	 */
	public List<FormField> getFormFields(String clientName) {
		if (customFields == null) {
			if (isUseCustomFields()) {
				try {
					customFields = FormField.parseList(storeFormFields);
				} catch (JSONException e) {
					Log.w("FormField", "error parsing custom fields", e);
					customFields = defaultFields(clientName);
				}
			} else {
				customFields = defaultFields(clientName);
			}
		}
		return customFields;
	}

	public void setCheckInBeforeOpenAllowed(boolean checkInBeforeOpenAllowed) {
		this.checkInBeforeOpenAllowed = checkInBeforeOpenAllowed;
	}

	public SparseArray<OpeningHours> getHours() {
		return hours;
	}

	public void setCheckInDisabled(boolean checkInDisabled) {
		this.checkInDisabled = checkInDisabled;
	}

	public OpeningHours getHoursForCalendarDay(int calendarDayOfWeek) {
		// Calendar counts from Sunday = 1, the hours from Monday = 1
		int mondayFirstDay = calendarDayOfWeek - 1;
		// For example, Sunday (1) gives 0, which wraps to 7; Monday (2) gives 1; Saturday (7)
		// gives 6.
		return getHoursForDay(mondayFirstDay == 0 ? 7 : mondayFirstDay);
	}

	public void setChooseEmployee(boolean chooseEmployee) {
		this.chooseEmployee = chooseEmployee;
	}

	/**
	 * Returns null for a day with no entry; hours must already be set.
	 */
	public OpeningHours getHoursForDay(int mondayFirstDayOfWeek) {
		return hours.get(mondayFirstDayOfWeek);
	}

	public void setCity(String city) {
		this.city = city;
	}

	public boolean isInviteEnabled() {
		return inviteEnabled;
	}

	public void setCollectBirthDate(boolean collectBirthDate) {
		this.collectBirthDate = collectBirthDate;
	}

	public long getEmployeeWaitTimesUpdatedAt() {
		return employeeWaitTimesUpdatedAt;
	}

	/**
	 * Listeners run only when the entry count or any id's value differs; the timestamp is updated
	 * regardless.
	 */
	public void setEmployeeWaitTimes(LongSparseArray<Integer> employeeWaitTimes) {
		this.employeeWaitTimesUpdatedAt = SystemClock.uptimeMillis();
		// The first call, or any change in entry count, counts as a change without comparing
		// values.
		boolean changed = this.employeeWaitTimes == null
				|| this.employeeWaitTimes.size() != employeeWaitTimes.size();
		// Stops at the first difference; every new id is looked up in the old wait times.
		for (int i = employeeWaitTimes.size() - 1; i >= 0 && !changed; --i) {
			final long employeeId = employeeWaitTimes.keyAt(i);
			final Integer prevValue = this.employeeWaitTimes.get(employeeId);
			final Integer currentValue = employeeWaitTimes.valueAt(i);
			// For example, with old {5: 10, 7: 12} and new {5: 10, 7: 15}, the sizes match and the
			// loop starts at id 7. It finds 12 against 15 and stops with changed set to true.
			changed = prevValue == null
					|| !prevValue.equals(currentValue);
		}

		if (changed) {
			// When nothing changed, the old array is kept and the new one is dropped.
			this.employeeWaitTimes = employeeWaitTimes;
			for (Refresher listener : this.waitTimeListeners) {
				listener.execute();
			}
		}
	}

	public long getEmployeesUpdatedAt() {
		return employeesUpdatedAt;
	}

	public void setEmployees(List<Employee> employees) {
		// Stamped on every call, like servicesUpdatedAt, whether or not the employees changed.
		this.employeesUpdatedAt = SystemClock.uptimeMillis();
		if (this.employees.addOrUpdateAll(employees)) {
			for (Refresher listener : this.employeeListeners) {
				listener.execute();
			}
		}
	}

	@Override
	public boolean update(Store newValue) {
		// The wait time always counts toward the result and is always overwritten.
		boolean changed = this.currentEstimatedWaitTime != newValue
				.getCurrentEstimatedWaitTime();

		this.currentEstimatedWaitTime = newValue.getCurrentEstimatedWaitTime();
		// The appointment time is compared and replaced only when the new copy is appointment
		// based; otherwise the old value stays.
		if (newValue.isAppointmentBased()) {
			Date date = newValue.getNextAppointmentTime();
			// If both dates are null it counts as unchanged, while a newly null or a different
			// date counts as a change. The identity check skips equals when both references are
			// the same object.
			if (!changed
					&& date != this.nextAppointmentTime
					&& (date == null || !date.equals(this.nextAppointmentTime))) {
				changed = true;
			}
			this.nextAppointmentTime = date;
		}
		// Listeners run before the remaining fields are copied below, so during the callbacks only
		// the wait time and appointment time hold new values.
		if (changed) {
			for (Refresher listener : this.changeListeners) {
				listener.execute();
			}
		}

		// None of these assignments affects the returned flag, so a new address, new hours or new
		// flags alone return false and run no listeners.
		this.location = newValue.getLocation();
		this.brandName = newValue.getBrandName();
		this.name = newValue.getName();
		this.number = newValue.getNumber();
		this.street = newValue.getStreet();
		this.street2 = newValue.getStreet2();
		this.city = newValue.getCity();
		this.state = newValue.getState();
		this.zipCode = newValue.getZipCode();
		this.phone = newValue.getPhone();
		this.proximity = newValue.getProximity();
		this.hours = newValue.getHours();
		this.chooseEmployee = newValue.isChooseEmployee();
		this.appointmentBased = newValue.isAppointmentBased();
		this.collectBirthDate = newValue.isCollectBirthDate();
		this.beforeOpenSameDay = newValue.beforeOpenSameDay;
		this.checkInBeforeOpenAllowed = newValue.checkInBeforeOpenAllowed;
		this.checkInAllowedNow = newValue.checkInAllowedNow;
		this.checkInDisabled = newValue.checkInDisabled;
		this.shouldEncryptCustomers = newValue.shouldEncryptCustomers;
		this.useCustomFields = newValue.useCustomFields;
		this.storeFormFields = newValue.storeFormFields;
		// Clearing the cache makes the next getFormFields call rebuild the list from the new flags
		// and storeFormFields.
		this.customFields = null;
		this.brandInfo = newValue.getBrandInfo();
		this.minutesUntilClose = newValue.getMinutesUntilClose();
		this.minutesUnavailableAfterOpening = newValue
				.getMinutesUnavailableAfterOpening();
		this.minutesUnavailableBeforeClosing = newValue
				.getMinutesUnavailableBeforeClosing();
		this.stateFlag = newValue.getStateFlag();
		this.mapIconOffsetDirection = newValue.getMapIconOffsetDirection();
		this.inviteEnabled = newValue.isInviteEnabled();
		this.arrivalConfirmationBeforeInvite = newValue
				.isArrivalConfirmationBeforeInvite();
		this.messagingRequiredForInvite = newValue
				.isMessagingRequiredForInvite();
		return changed;
	}
}
