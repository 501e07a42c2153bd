/*
 * Date subclass whose toString prints only the time through Utils.formatTimeOnly, with factories
 * that parse one string or a list of strings through Utils.parseDateTime.
 */
package com.talratia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AppDate extends Date {

  public AppDate(long date)
  {
    super(date);
  }

  public static AppDate parseDate(String dateTimeString) {
    Date date = Utils.parseDateTime(dateTimeString);
    return date != null ? new AppDate(date.getTime()) : null;
  }

  public static List<AppDate> parseList(List<String> dateTimeStrings) {
    if (dateTimeStrings != null && !dateTimeStrings.isEmpty()) {
      List<AppDate> dates = new ArrayList<>(dateTimeStrings.size());
      for (String dateTimeString : dateTimeStrings) {
        AppDate appDate = parseDate(dateTimeString);
        // Strings that fail to parse are skipped, so the result may be shorter than the input
        // list.
        if (appDate != null) dates.add(appDate);
      }
      return dates;
    }
    // Null or empty input gives the shared immutable empty list.
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    return  Utils.formatTimeOnly(this);
  }
}
