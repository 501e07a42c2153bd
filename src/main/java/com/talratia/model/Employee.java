/*
 * Represents an employee read from a JSON record, ordered by last name and kept current by merging
 * newer copies into it. fromJson reads the nested id, the names, the status flags, the product ids
 * and the next appointment time. update then copies every mutable field from a fresher instance
 * and reports whether anything differed. Refresher listeners added through addListener run only
 * when the product ids change. Equality and hashing use only the id and the two names, which are
 * final, so merging never alters an instance's hash.
 */
package com.talratia.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.common.Refresher;
import app.common.Updatable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Employee implements Comparable<Employee>, Updatable<Employee> {

  /**
   * Callbacks that update runs when the product id list changes.
   */
  private List<Refresher> listeners;

  private static StringBuilder appendIfPresent(StringBuilder sb, String str) {
    if (str != null) sb.append(str);
    return sb;
  }

  public static Employee fromJson(JSONObject obj) throws JSONException {
    // getLong, getBoolean and getJSONArray throw JSONException when a key is missing, while
    // optString turns absent names into empty strings.
    JSONObject objectId = Utils.getNestedObject(obj, "objectId.idSnapshot");
    Employee employee = new Employee(objectId.getLong("id"), obj.optString("firstName"), obj.optString("lastName"));
    employee.setActive(obj.getBoolean("active"));
    employee.setDeleted(obj.getBoolean("deleted"));
    employee.setCheckedIn(obj.getBoolean("checkedIn"));
    employee.setProductIds(parseProductIds(obj.getJSONArray("productIds")));
    employee.setNextAppointmentTime(Utils.parseDateTime(obj.optString("nextAppointmentTime")));
    return employee;
  }

  /**
   * Arrays.asList gives a fixed-size list backed by the array, so ids cannot be added to it or
   * removed from it later.
   */
  private static List<Long> parseProductIds(JSONArray productIds) throws JSONException {
    int len = productIds.length();
    Long[] ids = new Long[len];
    for (int i = 0; i < len; ++i) {
      ids[i] = productIds.getLong(i);
    }
    return Arrays.asList(ids);
  }

  /**
   * Sentinel with a negative id; compareTo orders negative ids by id, so it sorts ahead of real
   * employees.
   */
  public static final Employee NEXT_AVAILABLE = new Employee(-1L, "Next", "Available");

  private final long id;
  private final String firstName;
  private final String lastName;
  private boolean active;
  private boolean checkedIn;
  private boolean deleted;
  private Date nextAppointmentTime;
  private List<Long> productIds;

  public Employee(long id, String firstName, String lastName) {
    listeners = new ArrayList<>(1);
    this.id = id;
    this.firstName = firstName;
    this.lastName = lastName;
  }

  /**
   * Duplicates are not checked, so a listener added twice runs twice per change.
   */
  public void addListener(Refresher listener) {
    listeners.add(listener);
  }

  @Override
  public int compareTo(Employee other) {
    // Any negative id switches to numeric order. NEXT_AVAILABLE (-1) against id 42 gives -1 < 42,
    // so the sentinel comes first.
    if (getId() < 0 || other.getId() < 0) {
      return Long.valueOf(getId()).compareTo(other.getId());
    } else {
      // A null last name falls back to the full name. The comparison is case-sensitive, so "Zed"
      // sorts before "adams".
      String lastName1 = getLastName() != null ? getLastName() : getFullName();
      String lastName2 = other.getLastName() != null
        ? other.getLastName()
        : other.getFullName();
      return lastName1.compareTo(lastName2);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // The classes must match exactly, so an instance of a subclass is never equal to an Employee.
    if (obj == null || Employee.class != obj.getClass())
      return false;

    Employee other = (Employee) obj;
    if (firstName == null) {
      if (other.firstName != null)
        return false;
    } else if (!firstName.equals(other.firstName)) {
      return false;
    }
    if (id != other.id) return false;
    if (lastName == null) {
      return other.lastName == null;
    } else {
      return lastName.equals(other.lastName);
    }
  }

  /**
   * Joins the first and last names with a space and trims. First name "Ann" with a null last name
   * gives "Ann", and two nulls give an empty string.
   */
  public String getFullName() {
    return appendIfPresent(appendIfPresent(new StringBuilder(50), getFirstName())
      .append(' '), getLastName())
      .toString()
      .trim();
  }

  public String getFirstName() {
    return firstName;
  }

  public long getId() {
    return id;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
    // Folds the 64-bit id into an int by xoring its high and low halves.
    result = prime * result + (int) (id ^ (id >>> 32));
    result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
    return result;
  }

  public String getLastName() {
    return lastName;
  }

  public Date getNextAppointmentTime() {
    return Utils.copyDate(nextAppointmentTime);
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  public List<Long> getProductIds() {
    return productIds;
  }

  public void removeListener(Refresher listener) {
    listeners.remove(listener);
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setCheckedIn(boolean checkedIn) {
    this.checkedIn = checkedIn;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public void setNextAppointmentTime(Date nextAppointmentTime) {
    this.nextAppointmentTime = Utils.copyDate(nextAppointmentTime);
  }

  public void setProductIds(List<Long> productIds) {
    this.productIds = productIds;
  }

  @Override
  public boolean update(Employee other) {
    boolean changed = false;

    if (other.active != active) {
      active = other.active;
      changed = true;
    }
    if (other.checkedIn != checkedIn) {
      checkedIn = other.checkedIn;
      changed = true;
    }
    if (other.deleted != deleted) {
      deleted = other.deleted;
      changed = true;
    }
    if (!Utils.equal(nextAppointmentTime, other.nextAppointmentTime)) {
      // Takes the other instance's Date reference directly rather than going through
      // setNextAppointmentTime.
      nextAppointmentTime = other.nextAppointmentTime;
      changed = true;
    }
    // other.productIds must be non-null here. Listeners run after the new list is stored, and only
    // for this change; flag or time changes alone return true without notifying anyone.
    if (!other.productIds.equals(productIds)) {
      productIds = other.productIds;
      changed = true;
      for (Refresher listener : listeners) {
        listener.execute();
      }
    }
    return changed;
  }

  @Override
  public String toString() {
    return getFullName();
  }
}
