/*
 * Holds the mutable state of one wait-list entry: store and queue ids, status, wait time,
 * appointment time, display name and an extras map. update links the entry to a store and queue in
 * one call, and reset returns it to the unlinked state. toMap exports the extras together with the
 * store id. Status is kept as an EntryStatus ordinal.
 */
package com.talratia.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WaitListEntry {

  /**
   * The ordinal of WAITING, the same status reset restores; it is public, static and not final.
   */
  public static int initialStatus = EntryStatus.WAITING.ordinal();

  private Date appointmentTime;
  private boolean canMessage;
  private long checkInTime;
  private boolean disclosureAccepted;
  private Map<String, Object> extras;
  private String displayName;
  private int status;
  private long storeId;
  private long queueId;
  /**
   * -2 means no wait has been set; reset() restores it.
   */
  private int waitMinutes = -2;

  public void setStoreId(long storeId) {
    this.storeId = storeId;
  }
  public void setWaitMinutes(int waitMinutes) {
    this.waitMinutes = waitMinutes;
  }

  public void update(long storeId, long queueId, int waitMinutes, Date appointmentTime, String comment) {
    setStoreId(storeId);
    setQueueId(queueId);
    setWaitMinutes(waitMinutes);
    setAppointmentTime(appointmentTime);
    setComment(comment);
  }

  /**
   * Puts the entry back to the state of a new, unlinked entry. Extras and disclosureAccepted are left
   * as they are.
   */
  public void reset() {
    setStoreId(0);
    setWaitMinutes(-2);
    setQueueId(0);
    setStatus(EntryStatus.WAITING.ordinal());
    setCanMessage(false);
    setAppointmentTime(null);
    setComment(null);
    setDisplayName(null);
    setCheckInTime(0);
  }

  /**
   * Stored statuses are these ordinals, so reordering the constants changes what existing status
   * values mean.
   */
  public enum EntryStatus {
    WAITING,
    NEARBY,
    CONFIRMED,
    INVITED,
    SERVING,
    FINISHED,
    CANCELLED,
    VOIDED
  }

  public Date getAppointmentTime() {
    return appointmentTime;
  }

  public boolean canMessage() {
    return canMessage;
  }

  public long getCheckInTime() {
    return checkInTime;
  }

  public boolean isDisclosureAccepted() {
    return disclosureAccepted;
  }

  /**
   * Never returns null; a map that was never set reads as an empty unmodifiable one.
   */
  public Map<String, Object> getExtras() {
    return extras == null ? Collections.<String, Object>emptyMap() : extras;
  }

  /**
   * The store id is put after the extras, so it replaces any store key they hold.
   */
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>(getExtras().size() + 1);
    map.putAll(getExtras());
    map.put("store", getStoreId());

    return map;
  }

  public boolean isInvited() {
    return getStatus() == EntryStatus.INVITED.ordinal();
  }

  public long getQueueId() {
    return queueId;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isNearby() {
    return getStatus() == EntryStatus.NEARBY.ordinal();
  }

  public int getStatus() {
    return status;
  }

  public long getStoreId() {
    return storeId;
  }

  public int getWaitMinutes() {
    return waitMinutes;
  }

  /**
   * An entry counts as linked only when both store and queue ids are nonzero; update sets both ids
   * and reset sets both to 0.
   */
  public boolean isLinked() {
    return storeId != 0 && queueId != 0;
  }

  public boolean matchesStore(long storeId) {
    return this.storeId == storeId;
  }

  public void setAppointmentTime(Date appointmentTime) {
    this.appointmentTime = appointmentTime;
  }

  public void setCanMessage(boolean canMessage) {
    this.canMessage = canMessage;
  }

  public void setCheckInTime(long checkInTime) {
    this.checkInTime = checkInTime;
  }

  public void setDisclosureAccepted(boolean disclosureAccepted) {
    this.disclosureAccepted = disclosureAccepted;
  }

  /**
   * Keeps the given map itself, so later changes to it show through getExtras and toMap.
   */
  public void setExtras(Map<String, Object> extras) {
    this.extras = extras;
  }

  public void setQueueId(long queueId) {
    this.queueId = queueId;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setComment(String comment) {

  }

  public void setStatus(int status) {
    this.status = status;
  }
}
