/*
 * Draws store pins as custom bitmaps on a Google map and keeps one marker per store id, plus a
 * separate location marker. updateMarker builds a StoreMarker from the store and wait-list entry
 * through getStoreStatus, getSubtitle, getStatusText and getWaitTimeLines, then lets shouldRedraw
 * decide whether the existing marker can stay. createMarker renders the icon with drawStoreIcon
 * and, for displaced markers, adds a connector line and an origin pin that are tracked in circles
 * and overlays until clearOverlays runs. Icon drawing scales by density, which onCreate sets, so
 * icons must be drawn after onCreate.
 */
package com.talratia.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talratia.NCIApp;
import com.talratia.lifelabs.R;
import com.talratia.model.Branding;
import com.talratia.model.MarkerStyle;
import com.talratia.model.OpeningHours;
import com.talratia.model.Store;
import com.talratia.model.StoreMarker;
import com.talratia.model.StoreMarkerPair;
import com.talratia.model.Utils;
import com.talratia.model.WaitListEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class StoreMapFragment extends MapFragment {
  /**
   * Keyed by store id; each pair holds the marker on the map and the StoreMarker data it was drawn
   * from, which shouldRedraw compares against.
   */
  private LongSparseArray<StoreMarkerPair> markers = new LongSparseArray<>();
  private Marker locationMarker;
  /**
   * Screen density from onCreate; drawStoreIcon multiplies every size by it, so before onCreate
   * the bitmap size would be zero.
   */
  private float density;
  /**
   * Zoom above which createMarker adds a small extra offset to displaced markers.
   */
  double minZoomForCircles = 15.5;
  /**
   * Below this zoom, displaced markers stay at the store position with no connector or origin pin.
   */
  double hideZoom = 5.0;
  /**
   * Holds the connector polylines that createMarker adds, not circles; only clearOverlays removes
   * them from the map.
   */
  List<Polyline> circles = new ArrayList<>();
  List<GroundOverlay> overlays = new ArrayList<>();

  /**
   * Points are read as x,y pairs, and yOffset shifts only the y values. Example: createPath(10,
   * 30, 57, 42, 57, 36, 64) moves to (30, 67) and draws lines to (42, 67) and (36, 74). An odd
   * trailing value is ignored, and fewer than two values give an empty path.
   */
  private Path createPath(float yOffset, float... points) {
    Path path = new Path();
    if (points.length >= 2) {
      path.moveTo(points[0], yOffset + points[1]);
    }
    // i indexes the y of each pair after the first, so i-1 is that pair's x.
    for (int i = 3; i < points.length; i += 2) {
      path.lineTo(points[i-1], yOffset + points[i]);
    }
    return path;
  }

  /**
   * Takes a width and height rather than right and bottom edges.
   */
  private RectF makeRect(float left, float top, float width, float height) {
    return new RectF(left, top, left + width, top + height);
  }

  /**
   * Offset markers are always rebuilt, because their displaced position and connector
   * depend on the zoom at build time. Others are rebuilt only when there is no entry yet or the
   * marker data changed.
   */
  private boolean shouldRedraw(StoreMarkerPair storeMarkerPair, StoreMarker storeMarker) {
    if (storeMarker.offsetDirection > 0) {
      return true;
    }
    return storeMarkerPair == null || !storeMarker.equals(storeMarkerPair.info);
  }

  /**
   * Takes connector lines and origin pins off the map and forgets them; store markers are left in
   * place.
   */
  public void clearOverlays() {
    for (Polyline circle : this.circles) {
      circle.remove();
    }
    this.circles.clear();
    for (GroundOverlay overlay : this.overlays) {
      overlay.remove();
    }
    this.overlays.clear();
  }

  /**
   * Removes the marker from the map and from markers and returns it, or returns null when the id
   * has no marker.
   */
  public Marker removeMarker(long storeId) {
    StoreMarkerPair storeMarkerPair = this.markers.get(storeId);
    if (storeMarkerPair != null) {
      this.markers.delete(storeId);
      Marker marker = storeMarkerPair.marker;
      marker.remove();
      return marker;
    }
    return null;
  }

  public void clearLocationMarker() {
    Marker marker = this.locationMarker;
    if (marker != null) {
      marker.remove();
      this.locationMarker = null;
    }
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.density = getResources().getDisplayMetrics().density;
  }

  /**
   * Rebuilds the StoreMarker data on every call, but only replaces the map marker when
   * shouldRedraw asks for it; a replaced marker is removed from the map before its successor is
   * added.
   */
  public Marker updateMarker(GoogleMap map, Store store, WaitListEntry waitListEntry) {
    StoreMarkerPair storeMarkerPair = this.markers.get(store.getStoreId());
    StoreMarker storeStatusMarker = getStoreStatusMarker(store, waitListEntry);
    // shouldRedraw returns false only when a pair already exists, so storeMarkerPair is not null
    // on the next line.
    if (!shouldRedraw(storeMarkerPair, storeStatusMarker)) {
      return storeMarkerPair.marker;
    }
    if (storeMarkerPair != null) {
      storeMarkerPair.marker.remove();
    }
    StoreMarkerPair newPair = createMarker(map, storeStatusMarker);
    this.markers.put(store.getStoreId(), newPair);
    return newPair.marker;
  }

  public void showLocationMarker(final LatLng latLng) {
    clearLocationMarker();
    // The icon comes from the default branding and is resolved now; the marker itself is only
    // added once the map is ready.
    final BitmapDescriptor markerIcon = getApp().getInfoFor(null).markerStyle.getMarkerIcon(this.density);
    getMapAsync(map -> setMarkerAt(latLng, markerIcon, map));
  }

  /**
   * Runs the listener with the map once it is ready.
   */
  public void withMap(final OnMapReadyListener listener) {
    getMapAsync(listener::onMapReady);
  }

  public interface OnMapReadyListener {
    void onMapReady(GoogleMap map);
  }

  /**
   * Builds a preview icon without a real wait list. Both statuses it can pick are bookable, so the
   * badge circle is always drawn here.
   */
  public Bitmap createStoreIcon(Store store, WaitListEntry waitListEntry, boolean checkedIn, int variant) {
    // The store status here comes only from checkedIn: CHECKED_IN or CHECK_IN.
    StoreStatus storeStatus = checkedIn ? StoreStatus.CHECKED_IN : StoreStatus.CHECK_IN;
    boolean isBookable = storeStatus.isBookable();
    MarkerStyle markerStyle = getApp().getInfoFor(store).markerStyle;
    boolean isAppointmentBased = store.isAppointmentBased();
    String waitLabel = getString(R.string.Est__Wait);
    // Appointment stores show the appointment time label when checked in and the next-appointment
    // label otherwise; walk-in stores show the estimated-wait label.
    String subtitle = isAppointmentBased ? getString(checkedIn ? R.string.Appt__Time : R.string.Next__Appt_) : waitLabel;
    String statusText = getString(checkedIn ? R.string.Checked_In : R.string.Check_In);
    List<String> waitTimeLines = new ArrayList<>();
    if (!isAppointmentBased) {
      // Walk-in previews use fixed wait numbers for variant 0 to 2. Any other variant leaves only the
      // minutes label.
      if (variant == 0) {
        waitTimeLines.add("15");
      } else if (variant == 1) {
        waitTimeLines.add("18");
      } else if (variant == 2) {
        waitTimeLines.add("5");
      }
      waitTimeLines.add(getString(R.string.Min));
    } else {
      // Only appointment stores read real times from the store and entry.
      waitTimeLines = getWaitTimeLines(store, waitListEntry);
    }
    // Offset direction 0 marks the marker as not displaced.
    StoreMarker storeMarker = new StoreMarker(store.getLocation(), storeStatus, isAppointmentBased, subtitle, statusText, markerStyle, waitTimeLines, 0);
    return drawStoreIcon(isBookable, markerStyle, storeStatus, storeMarker);
  }

  /**
   * Works in dp on a canvas 72 wide and 64 tall, plus 10 more on top when bookable to make room
   * for the badge circle, whose top edge sits at 22 - 19 = 3. Example: density 2 and bookable
   * gives a 144 by 148 pixel bitmap. The rounded box, the pointer, the coloured bottom band, the
   * badge circle and the text are drawn in that order.
   */
  public Bitmap drawStoreIcon(boolean bookable, MarkerStyle markerStyle, StoreStatus storeStatus, StoreMarker storeMarker) {
    float topMargin = bookable ? 10.0f : 0.0f;
    float height = topMargin + 64.0f;
    Bitmap bitmap = Bitmap.createBitmap(Math.round(this.density * 72.0f), Math.round(this.density * height), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    float scale = this.density;
    // From here on every coordinate is in dp.
    canvas.scale(scale, scale);
    int borderColor = getBorderColor(markerStyle, storeStatus);
    int bottomBoxColor = markerStyle.bottomBoxColor;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(borderColor);
    paint.setStrokeWidth(1.5f);
    canvas.drawRoundRect(makeRect(2.0f, topMargin + 7.0f, 68.0f, 50.0f), 2.825f, 2.825f, paint);
    // The pointer spans 30 to 42 at the box bottom (57) and ends at 64 plus topMargin, the
    // bitmap's bottom edge, centred at x 36.
    Path createPath = createPath(topMargin, 30.0f, 57.0f, 42.0f, 57.0f, 36.0f, 64.0f);
    createPath.close();
    canvas.drawPath(createPath, paint);
    // Fills are done, so later uses of this paint only outline.
    paint.setStyle(Paint.Style.STROKE);
    RectF bottomBox = makeRect(0.0f, topMargin + 37.0f, 72.0f, 20.0f);
    // Clipping limits the fill to the band; restoreToCount in finally pops both the layer and the
    // clip even if a draw call throws.
    int saveLayerAlpha = canvas.saveLayerAlpha(bottomBox, 255, Canvas.ALL_SAVE_FLAG);
    try {
      canvas.clipRect(bottomBox);
      // Copying the paint keeps its anti-aliasing and stroke width.
      Paint paint2 = new Paint(paint);
      paint2.setColor(bottomBoxColor);
      paint2.setStyle(Paint.Style.FILL);
      canvas.drawRect(bottomBox, paint2);
      canvas.drawRect(bottomBox, paint);
    } finally {
      canvas.restoreToCount(saveLayerAlpha);
    }
    // Drawn after the box so the white circle covers its top-right corner, then outlined in the
    // border colour.
    if (bookable) {
      Paint paint3 = new Paint(paint);
      paint3.setColor(Color.WHITE);
      paint3.setStyle(Paint.Style.FILL);
      canvas.drawCircle(50.5f, 22.0f, 19.0f, paint3);
      canvas.drawCircle(50.5f, 22.0f, 19.0f, paint);
    }
    Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint4.setTextSize(11.3f);
    paint4.setColor(Color.WHITE);
    // height - 55.3 equals topMargin + 8.7, so the two title lines start just inside the box top
    // in both layouts.
    drawWrappedText(canvas, storeMarker.title, makeRect(6.0f, height - 55.3f, 60.0f, 14.0f), 2, paint4);
    Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint5.setTextSize(13.17f);
    // getTextColor has no disabled case, so disabled stores get the not-available text colour.
    paint5.setColor(getTextColor(markerStyle, storeStatus));
    paint5.setTextAlign(Paint.Align.CENTER);
    String str = storeMarker.statusText;
    // Example: a 18-character "Closing Soon Today" is cut to "Closing Soon To", backed up to
    // "Closing Soon " and trimmed to "Closing Soon". With no space in the first 15 characters the
    // hard cut at 15 is kept.
    if (str != null && str.length() > 15) {
      // cut the subtitle back to the last word break within 15 characters
      String substring = storeMarker.statusText.substring(0, 15);
      while (substring.length() > 0 && substring.charAt(substring.length() - 1) != ' ') {
        substring = substring.substring(0, substring.length() - 1);
      }
      if (substring.isEmpty()) {
        substring = str.substring(0, 15);
      }
      String trim = substring.trim();
      if (trim.endsWith("-")) {
        trim = trim.substring(0, trim.length() - 1).trim();
      }
      str = trim;
    }
    // With centre alignment, left 36 is the horizontal centre of the bitmap, and 64 is the width
    // the text is squeezed to fit.
    drawFittedText(canvas, str, makeRect(36.0f, topMargin + 40.0f, 64.0f, height), paint5);
    if (bookable) {
      // Appointment times use a smaller font than wait numbers; tagTop is 24 - 13.3 = 10.7 or 22 -
      // 16 = 6, placing the first line near the circle centre at y 22.
      float tagTextSize = storeMarker.appointmentBased ? 13.3f : 16.0f;
      float tagTop = (storeMarker.appointmentBased ? 24 : 22) - tagTextSize;
      Paint paint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint6.setTextSize(tagTextSize);
      paint6.setColor(Color.BLACK);
      paint6.setTextAlign(Paint.Align.CENTER);
      paint6.setTypeface(Typeface.DEFAULT_BOLD);
      // Bookable markers built by getStoreStatusMarker or createStoreIcon carry at least one line,
      // since each path that fills the list adds at least one entry.
      drawFittedText(canvas, storeMarker.waitTimeLines.get(0), makeRect(51.0f, tagTop, 50.0f, height), paint6);
      if (storeMarker.waitTimeLines.size() > 1) {
        paint6.setTextSize(9.4f);
        paint6.setTypeface(Typeface.DEFAULT);
        // The second line is the minutes label or the part of a time after its first space, such
        // as "AM" from "9:30 AM".
        drawFittedText(canvas, storeMarker.waitTimeLines.get(1), makeRect(51.0f, 23.0f, 50.0f, height), paint6);
      }
    }
    return bitmap;
  }

  public NCIApp getApp() {
    // Needs the fragment to be attached, as getActivity returns null otherwise.
    return (NCIApp) getActivity().getApplication();
  }

  /**
   * The first matching rule wins: an invite for this store, then a check-in here, then the
   * negative wait codes -2, -3, -4, -8, -11, -12 and -13, then before-open check-in, then -6 and
   * -7, then the state flag with a non-negative wait, then disabled check-in, then the default.
   * waitListEntry must not be null because its methods are called directly.
   */
  public String getStatusText(Store store, WaitListEntry waitListEntry) {
    boolean matchesStore = waitListEntry.matchesStore(store.getStoreId());
    // Checked before the plain match so an invited entry shows its own label instead of the
    // checked-in one.
    if (waitListEntry.isInvited() && waitListEntry.matchesStore(store.getStoreId())) {
      return getString(R.string.Come_On_In);
    }
    if (matchesStore) {
      return getString(R.string.Checked_In);
    }
    if (store.getCurrentEstimatedWaitTime() == -2) {
      return getOpensAtText(store);
    }
    if (store.getCurrentEstimatedWaitTime() == -3) {
      return getString(R.string.View_Details);
    }
    if (store.getCurrentEstimatedWaitTime() == -4) {
      return getString(R.string.Coming_Soon);
    }
    if (store.getCurrentEstimatedWaitTime() == -8) {
      return getString(R.string.Lunch_Break);
    }
    if (store.getCurrentEstimatedWaitTime() == -11) {
      return getString(R.string.ByApptOnlyIconText);
    }
    if (store.getCurrentEstimatedWaitTime() == -12) {
      return getString(R.string.PartnerIconText);
    }
    if (store.getCurrentEstimatedWaitTime() == -13) {
      return getString(R.string.Not_Available);
    }
    if (store.isCheckInBeforeOpenAllowed() && store.isBeforeOpenSameDay() && store.isCheckInAllowedNow()) {
      return getOpensAtText(store);
    }
    if (store.getCurrentEstimatedWaitTime() == -6) {
      Branding branding = getDefaultBranding();
      return Utils.firstNonNull(new String[]{branding.getClosingSoonText(), getString(R.string.Closing_Soon)});
    }
    if (store.getCurrentEstimatedWaitTime() == -7) {
      return Utils.firstNonNull(new String[]{getDefaultBranding().getWaitExceedsClosingText(), getString(R.string.Wait_List_Full)});
    }
    // State flags only count when the wait is non-negative; negative waits were handled by the
    // code checks above or fall to the default.
    if (store.getStateFlag() == -6 && store.getCurrentEstimatedWaitTime() >= 0) {
      Branding branding = getDefaultBranding();
      return Utils.firstNonNull(new String[]{branding.getClosingSoonText(), getString(R.string.Closing_Soon)});
    }
    if (store.getStateFlag() == -7 && store.getCurrentEstimatedWaitTime() >= 0) {
      return Utils.firstNonNull(new String[]{getDefaultBranding().getWaitExceedsClosingText(), getString(R.string.Wait_List_Full)});
    }
    if (store.getStateFlag() != 0 && store.getCurrentEstimatedWaitTime() >= 0) {
      return getString(R.string.Walk_In_Only);
    }
    if (store.isCheckInDisabled()) {
      return store.getName();
    }
    // Appointment stores with a next appointment show Check In; other appointment stores or a
    // negative wait show Not Available; any other walk-in shows Check In.
    return store.isAppointmentBased() && store.getNextAppointmentTime() != null ? getString(R.string.Check_In) : (store.isAppointmentBased() || store.getCurrentEstimatedWaitTime() < 0) ? getString(R.string.Not_Available) : getString(R.string.Check_In);
  }

  /**
   * Days are indexed Monday first through OpeningHours. Today gives an opens-at time only when
   * today is not flagged all-day and now is before the open time; otherwise the next weekday is
   * named.
   */
  public String getOpensAtText(Store store) {
    Locale locale = Locale.US;
    GregorianCalendar gregorianCalendar = new GregorianCalendar(locale);
    int mondayFirst = OpeningHours.toMondayFirst(gregorianCalendar.get(Calendar.DAY_OF_WEEK));
    OpeningHours hoursForDay = store.getHoursForDay(mondayFirst);
    GregorianCalendar gregorianCalendar2 = new GregorianCalendar(locale);
    gregorianCalendar2.setTime(hoursForDay.getOpenTime());
    if (!hoursForDay.isAllDay() && gregorianCalendar.before(gregorianCalendar2)) {
      return getString(R.string.Opens_at) + " " + hoursForDay.formatTimeShort(hoursForDay.getOpenTime());
    }
    // search forward for the next day that is not flagged
    int i;
    // Steps forward one day at a time, wrapping with % 7, and stops at the first day not flagged
    // all-day or on coming back to today.
    for (i = mondayFirst % 7; ++i != mondayFirst && store.getHoursForDay(i).isAllDay(); i %= 7) {
    }
    // Reaching today again with today flagged means every day visited was flagged, so the store is
    // reported closed.
    if (i == mondayFirst && store.getHoursForDay(i).isAllDay()) {
      return getString(R.string.Closed);
    }
    // The day is shown as a US weekday abbreviation, so the text reads like the Open-on label, a
    // space, "Mon" and a period.
    String day = formatDay(mondayFirst, i);
    store.getHoursForDay(i);
    return getString(R.string.Open_on) + " " + day + ".";
  }

  public Branding getDefaultBranding() {
    return getApp().getInfoFor(null);
  }

  /**
   * Yields the lines shown in the badge circle. Missing store or entry gives a single N/A. A
   * store's own checked-in appointment time, or else an appointment store's next appointment, is
   * split on spaces, for example "9:30 AM" into "9:30" and "AM". Walk-in check-ins use the entry's
   * minutes; everything else uses the store's wait text, each followed by the minutes label.
   */
  private List<String> getWaitTimeLines(Store store, WaitListEntry waitListEntry) {
    if (store == null || waitListEntry == null) {
      return Arrays.asList(getString(R.string.N_A));
    }
    boolean matchesStore = waitListEntry.matchesStore(store.getStoreId());
    if (matchesStore && store.isAppointmentBased() && waitListEntry.getAppointmentTime() != null) {
      return waitListEntry.getAppointmentTime() == null ? Arrays.asList(getString(R.string.N_A)) : Arrays.asList(Utils.formatTimeOnly(waitListEntry.getAppointmentTime()).split(" "));
    }
    if (store.isAppointmentBased() && store.getNextAppointmentTime() != null) {
      return Arrays.asList(Utils.formatTimeOnly(store.getNextAppointmentTime()).split(" "));
    }
    if (matchesStore && !store.isAppointmentBased()) {
      List<String> arrayList = new ArrayList<>(2);
      // A negative wait shows N/A instead of a number.
      arrayList.add(waitListEntry.getWaitMinutes() >= 0 ? "" + waitListEntry.getWaitMinutes() : getString(R.string.N_A));
      arrayList.add(getString(R.string.Min));
      return arrayList;
    }
    List<String> arrayList2 = new ArrayList<>(2);
    arrayList2.add(store.getWaitTimeText());
    arrayList2.add(getString(R.string.Min));
    return arrayList2;
  }

  /**
   * Moves the current date to the given weekday in the same week and formats it with %ta, the
   * abbreviated weekday name.
   */
  private String formatDay(int today, int day) {
    Locale locale = Locale.US;
    GregorianCalendar gregorianCalendar = new GregorianCalendar(locale);
    gregorianCalendar.set(Calendar.DAY_OF_WEEK, OpeningHours.toCalendarDay(day));
    return String.format(locale, "%ta", gregorianCalendar);
  }

  public StoreMarker getStoreStatusMarker(Store store, WaitListEntry waitListEntry) {
    LatLng location = store.getLocation();
    StoreStatus storeStatus = getStoreStatus(store, waitListEntry);
    boolean isAppointmentBased = store.isAppointmentBased();
    String subtitle = getSubtitle(store, waitListEntry);
    String statusText = getStatusText(store, waitListEntry);
    MarkerStyle markerStyle = getApp().getInfoFor(store).markerStyle;
    // Non-bookable statuses get an empty list, which is safe because drawStoreIcon reads these
    // lines only for bookable markers.
    List<String> waitTimeLines = storeStatus.isBookable() ? getWaitTimeLines(store, waitListEntry) : Collections.<String>emptyList();
    return new StoreMarker(location, storeStatus, isAppointmentBased, subtitle, statusText, markerStyle, waitTimeLines, store.getMapIconOffsetDirection());
  }

  /**
   * Mirrors the precedence of getStatusText: invite, then an appointment check-in, then any
   * check-in here, then the store's own state. Appointment stores without a next appointment,
   * negative waits and non-zero state flags fall back to the store name.
   */
  public String getSubtitle(Store store, WaitListEntry waitListEntry) {
    int labelResId;
    if (waitListEntry.isInvited() && waitListEntry.matchesStore(store.getStoreId())) {
      labelResId = R.string.Were_Ready_For_You;
    } else if (store.isAppointmentBased() && waitListEntry.matchesStore(store.getStoreId())) {
      labelResId = R.string.Appt__Time;
    } else if (waitListEntry.matchesStore(store.getStoreId())) {
      return getString(R.string.Est__Wait);
    } else {
      if (store.isAppointmentBased() && store.getNextAppointmentTime() != null) {
        labelResId = R.string.Next__Appt_;
      } else if (store.isAppointmentBased() || store.getCurrentEstimatedWaitTime() < 0 || store.getStateFlag() != 0) {
        return store.getName();
      } else {
        return getString(R.string.Est__Wait);
      }
    }
    return getString(labelResId);
  }

  public Marker getMarker(long storeId) {
    StoreMarkerPair storeMarkerPair = this.markers.get(storeId);
    if (storeMarkerPair == null) {
      return null;
    }
    return storeMarkerPair.marker;
  }

  // Offset of the displaced marker, shrinking as the camera zooms in towards the maximum zoom.
  private double computeCircleRadius(GoogleMap map) {
    double zoom = map.getCameraPosition().zoom;
    double maxZoom = map.getMaxZoomLevel();
    return Math.pow(maxZoom - zoom, 2.5d) / Math.pow(zoom, 4.0d) * 1.4d;
  }

  /**
   * Draws the icon, places it at the store or at a displaced spot, and returns it paired with the
   * data it was drawn from so later updates can be compared.
   */
  private StoreMarkerPair createMarker(GoogleMap map, StoreMarker storeMarker) {
    StoreStatus storeStatus = storeMarker.status;
    boolean isBookable = storeStatus.isBookable();
    MarkerStyle markerStyle = storeMarker.style;
    Bitmap bitmap = drawStoreIcon(isBookable, markerStyle, storeStatus, storeMarker);
    LatLng location = storeMarker.position;
    double zoom = map.getCameraPosition().zoom;
    boolean zoomedOut = zoom < this.hideZoom;
    // Markers sharing a spot are moved aside and tied back to the store by a line and an origin pin.
    if (storeMarker.offsetDirection > 0 && !zoomedOut) {
      double horizontalOffset = computeCircleRadius(map);
      // The vertical offset is a fifth of the horizontal one.
      double verticalOffset = horizontalOffset / 5.0d;
      double minZoom = this.minZoomForCircles;
      if (zoom > minZoom) {
        // Example: zoom 19 gives 3.5 * 0.0001 = 0.00035, divided by 3 for being above 18 to about
        // 0.000117; the step for 19 needs a zoom strictly above 19.
        double extra = Math.abs(zoom - minZoom) * 1.0E-4d;
        if (zoom > 18.0d) {
          extra /= 3.0d;
        }
        if (zoom > 19.0d) {
          extra /= 3.0d;
        }
        if (zoom > 20.0d) {
          extra /= 2.0d;
        }
        horizontalOffset += extra;
        verticalOffset += extra / 5.0d;
      } else if (zoom < 10.5d) {
        horizontalOffset *= 1.2d;
        verticalOffset *= 1.2d;
      }
      double markerLat = storeMarker.position.latitude + verticalOffset;
      double storeLng = storeMarker.position.longitude;
      // Direction 1 moves the marker west; any other positive direction moves it east.
      double markerLng = (storeMarker.offsetDirection == 1 ? horizontalOffset * -1.0d : horizontalOffset) + storeLng;
      location = new LatLng(markerLat, markerLng);
      // Subtracting the vertical offset again gives the store's own latitude, so the line runs
      // from the displaced marker back to the store.
      double anchorLat = markerLat - verticalOffset;
      PolylineOptions polylineOptions = new PolylineOptions();
      polylineOptions.add(new LatLng(markerLat, markerLng), new LatLng(anchorLat, storeLng));
      polylineOptions.width(10.0f);
      polylineOptions.color(ColorUtils.setAlphaComponent(Color.GRAY, 235));
      Polyline polyline = map.addPolyline(polylineOptions);
      this.circles.add(polyline);

      // Ground overlay sizes are in metres. Example: zoom 16, maxZoom 21 give a vertical offset
      // near 0.000249, so the origin pin is about 16.2 by 10.7 metres.
      float overlaySize = (float) (verticalOffset * 65000.0d);
      GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
      overlayOptions.image(BitmapDescriptorFactory.fromResource(R.drawable.pinoriginaccessory));
      overlayOptions.anchor(0.5f, 0.5f);
      overlayOptions.position(new LatLng(anchorLat, storeLng), overlaySize, 0.66f * overlaySize);
      overlayOptions.zIndex(1.0f);
      GroundOverlay overlay = map.addGroundOverlay(overlayOptions);
      this.overlays.add(overlay);
    }
    MarkerOptions markerOptions = new MarkerOptions();
    // location is the displaced point for offset markers and the store position otherwise.
    markerOptions.position(location);
    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    Marker marker = map.addMarker(markerOptions);
    return new StoreMarkerPair(marker, storeMarker);
  }

  /**
   * Matches getTextColor except that both disabled statuses get the disabled colour here;
   * WALK_IN_ONLY and NOT_AVAILABLE use the not-available colour in both.
   */
  private int getBorderColor(MarkerStyle markerStyle, StoreStatus storeStatus) {
    switch (storeStatus) {
      case CHECK_IN:
        return markerStyle.checkInColor;
      case CHECKED_IN:
      case INVITED_IN:
        return markerStyle.checkedInColor;
      case CLOSED:
        return markerStyle.closedColor;
      case PARTNER:
        return markerStyle.partnerColor;
      case COMING_SOON:
        return markerStyle.comingSoonColor;
      case DISABLED:
      case DISABLED_CLOSED:
        return markerStyle.disabledColor;
      default:
        return markerStyle.notAvailableColor;
    }
  }

  private int getTextColor(MarkerStyle markerStyle, StoreStatus storeStatus) {
    switch (storeStatus) {
      case CHECK_IN:
        return markerStyle.checkInColor;
      case CHECKED_IN:
      case INVITED_IN:
        return markerStyle.checkedInColor;
      case CLOSED:
        return markerStyle.closedColor;
      case PARTNER:
        return markerStyle.partnerColor;
      case COMING_SOON:
        return markerStyle.comingSoonColor;
      default:
        return markerStyle.notAvailableColor;
    }
  }

  /**
   * Text wider than the box is squeezed horizontally. Example: width 60 and text 75 give scale
   * 0.8. The original scale is always restored afterwards. Because ascent is negative, subtracting
   * it puts the top of the text at box.top.
   */
  private void drawFittedText(Canvas canvas, String text, RectF box, Paint paint) {
    float textScaleX = paint.getTextScaleX();
    float measureText = paint.measureText(text);
    float width = box.width();
    // Only shrinks, never stretches. Empty text measures 0, so the ratio is infinite and the scale
    // is left alone.
    if (width / measureText < 1.0f) {
      paint.setTextScaleX((width / measureText) * textScaleX);
    }
    try {
      // box.left is the x passed to drawText, which is the centre when the paint is
      // centre-aligned.
      canvas.drawText(text, box.left, box.top - paint.getFontMetrics().ascent, paint);
    } finally {
      paint.setTextScaleX(textScaleX);
    }
  }

  /**
   * Every line gets a slot as tall as the box, stacked downward from the start.
   */
  private void drawLines(Canvas canvas, String[] lines, RectF box, int maxLines, Paint paint) {
    float top = box.top;
    float height = box.height();
    // With fewer lines than maxLines, the block is shifted down by half a line per missing line. Example:
    // one line of height 14 out of 2 moves down 7.
    if (lines.length < maxLines) {
      top += (maxLines - lines.length) * height / 2.0f;
    }
    for (String line : lines) {
      float bottom = top + height;
      drawFittedText(canvas, line, new RectF(box.left, top, box.right, bottom), paint);
      top = bottom;
    }
  }

  private void drawWrappedText(Canvas canvas, String text, RectF box, int maxLines, Paint paint) {
    // Text with explicit line breaks is split on them and not wrapped.
    drawLines(canvas, text.contains("\n") ? text.split("\n") : wrapText(text, box.width(), maxLines, paint, true), box, maxLines, paint);
  }

  // Splits on spaces (or hyphens) into at most maxLines lines; retries once with a 10% wider limit if words are left over.
  private String[] wrapText(String text, float maxWidth, int maxLines, Paint paint, boolean mayRetry) {
    String separator = text.contains(" ") ? " " : "-";
    String[] words = text.split(separator);
    if (words.length == 1) {
      return words;
    }
    float separatorWidth = paint.measureText(separator);
    List<String> lines = new ArrayList<>();
    int end = 0;
    int start = 0;
    for (; end < words.length && lines.size() < maxLines; end = start) {
      // Starting at minus one separator means the first word on a line is not charged a separator.
      float lineWidth = -separatorWidth;
      String word = words[end];
      while (true) {
        float wordWidth = paint.measureText(word);
        if (!(lineWidth + separatorWidth + wordWidth <= maxWidth)) {
          break;
        }
        lineWidth += wordWidth + separatorWidth;
        end++;
        if (end >= words.length) {
          break;
        }
        word = words[end];
      }
      if (start < end) {
        lines.add(joinLines(words, start, end, separator));
        start = end;
      } else {
        // A word wider than maxWidth on its own goes on a line by itself, unchanged, and is
        // skipped past.
        start = end + 1;
        String longWord = words[end];
        hyphenate(longWord, maxWidth, paint);
        lines.add(longWord);
      }
    }
    // The retry happens at most once, since it passes false; any words still left after the wider
    // retry are not shown.
    return (!mayRetry || end >= words.length) ? lines.toArray(new String[lines.size()]) : wrapText(text, maxWidth * 1.1f, maxLines, paint, false);
  }

  /**
   * Joins words[start] up to but not including words[end]; callers pass start < end.
   */
  private String joinLines(String[] words, int start, int end, String separator) {
    StringBuilder sb = new StringBuilder(30);
    sb.append(words[start]);
    while (true) {
      start++;
      if (start < end) {
        sb.append(separator);
        sb.append(words[start]);
      } else {
        return sb.toString();
      }
    }
  }

  private String hyphenate(String word, float maxWidth, Paint paint) {
    return word;
  }

  private void setMarkerAt(LatLng latLng, BitmapDescriptor icon, GoogleMap map) {
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(latLng);
    markerOptions.icon(icon);
    // Kept so clearLocationMarker can remove it later.
    this.locationMarker = map.addMarker(markerOptions);
  }

  private StoreStatus getStoreStatus(Store store, WaitListEntry waitListEntry) {
    if (waitListEntry.isInvited() && waitListEntry.matchesStore(store.getStoreId())) {
      return StoreStatus.INVITED_IN;
    }
    if (waitListEntry.matchesStore(store.getStoreId())) {
      return StoreStatus.CHECKED_IN;
    }
    // Reading the chain: disabled check-in gives DISABLED_CLOSED for a negative wait or non-zero
    // state flag, else DISABLED. Codes -2 and -11 give CLOSED. Then an appointment store without a
    // next appointment is NOT_AVAILABLE; -3 and -13 give CLOSED, -12 PARTNER, -4 COMING_SOON. A
    // remaining negative wait is NOT_AVAILABLE; otherwise state flag 0 gives CHECK_IN and any
    // other flag WALK_IN_ONLY.
    return store.isCheckInDisabled() ? (store.getCurrentEstimatedWaitTime() < 0 || store.getStateFlag() != 0) ? StoreStatus.DISABLED_CLOSED : StoreStatus.DISABLED : (store.getCurrentEstimatedWaitTime() != -2 && store.getCurrentEstimatedWaitTime() != -11) ? (store.isAppointmentBased() && store.getNextAppointmentTime() == null) ? StoreStatus.NOT_AVAILABLE : store.getCurrentEstimatedWaitTime() == -3 ? StoreStatus.CLOSED : store.getCurrentEstimatedWaitTime() == -12 ? StoreStatus.PARTNER : store.getCurrentEstimatedWaitTime() == -13 ? StoreStatus.CLOSED : store.getCurrentEstimatedWaitTime() == -4 ? StoreStatus.COMING_SOON : (store.isAppointmentBased() || store.getCurrentEstimatedWaitTime() >= 0) ? store.getCurrentEstimatedWaitTime() < 0 ? StoreStatus.NOT_AVAILABLE : (store.getStateFlag() == 0 || store.getCurrentEstimatedWaitTime() < 0) ? StoreStatus.CHECK_IN : StoreStatus.WALK_IN_ONLY : StoreStatus.NOT_AVAILABLE : StoreStatus.CLOSED;
  }

  public enum StoreStatus {
    CHECK_IN,
    CHECKED_IN,
    INVITED_IN,
    CLOSED,
    NOT_AVAILABLE,
    PARTNER,
    COMING_SOON,
    WALK_IN_ONLY,
    DISABLED,
    DISABLED_CLOSED;

    /**
     * Depends on declaration order: the first two constants, CHECK_IN and CHECKED_IN, pass by
     * ordinal, so reordering them changes the result. INVITED_IN is not bookable and gets no badge
     * circle or wait lines.
     */
    boolean isBookable() {
      return ordinal() <= CHECKED_IN.ordinal() || equals(WALK_IN_ONLY) || equals(DISABLED);
    }
  }
}
