package com.talratia.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the client's state for one wait-list check-in. Status is stored as an EntryStatus ordinal.
 */
public class WaitListEntry {

  /**
   * Stored as an ordinal, so reordering EntryStatus changes what saved status numbers mean.
   */
  public static int initialStatus = EntryStatus.WAITING.ordinal();

  private Date checkinTime;
  private boolean notified;
  private long waitTime;
  private boolean present;
  private Map<String, Object> extras;
  private String displayName;
  private int status;
  private long storeId;
  private long queueId;
  /**
   * -2 means no position has been set; reset() restores it.
   */
  private int position = -2;

  public void setStoreId(long storeId) {
    this.storeId = storeId;
  }
  public void setPosition(int position) {
    if (position != -2) {
      int previousPosition = this.position;
    }

    this.position = position;
  }

  public void update(long storeId, long queue, int position, Date checkinTime, String comment) {
    setStoreId(storeId);
    setQueueId(queue);
    setPosition(position);
    setCheckinTime(checkinTime);
    setComment(comment);
  }

  /**
   * Puts the entry back to the state of a new, unlinked entry. Extras and present are left as they
   * are.
   */
  public void reset() {
    setStoreId(0);
    setPosition(-2);
    setQueueId(0);
    setStatus(EntryStatus.WAITING.ordinal());
    setNotified(false);
    setCheckinTime(null);
    setComment(null);
    setDisplayName(null);
    setWaitTime(0);
  }

  /**
   * The order of these values is the stored status number, so new values go at the end.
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

  public Date getCheckinTime() {
    return checkinTime;
  }

  public boolean isNotified() {
    return notified;
  }

  public long getWaitTime() {
    return waitTime;
  }

  public boolean isPresent() {
    return present;
  }

  public Map<String, Object> getExtras() {
    return extras == null ? Collections.<String, Object>emptyMap() : extras;
  }

  /**
   * Copies the extras and adds "store". A "store" key already in the extras is overwritten.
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

  public int getPosition() {
    return position;
  }

  /**
   * An entry is linked only when both the store ID and the queue ID are non-zero; 0 means unset.
   */
  public boolean isLinked() {
    return storeId != 0 && queueId != 0;
  }

  public boolean matchesStore(long store) {
    return storeId == store;
  }

  public void setCheckinTime(Date checkinTime) {
    this.checkinTime = checkinTime;
  }

  public void setNotified(boolean notified) {
    this.notified = notified;
  }

  public void setWaitTime(long waitTime) {
    this.waitTime = waitTime;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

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

  public void setStatus(int i) {
    this.status = i;
  }
}
