/*
 * Shows one store's name, address, weekly hours, status line and messages, with a directions
 * button and a dial button, all read from the inherited sessionData. onCreate fills the static
 * text and the hours table, then picks the status line and which message views are shown. onResume
 * then tints the store name and both buttons with the brand marker colour. Several of these
 * choices depend on special negative values of the current estimated wait time and the state flag.
 */
package com.talratia.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talratia.model.Branding;
import com.talratia.model.HtmlTemplate;
import com.talratia.model.OpeningHours;
import com.talratia.model.Utils;
import com.talratia.lifelabs.R;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class StoreInfo extends NciBaseActivity {

	/**
	 * Builds four parallel columns as newline-separated strings, one row per weekday, so the four
	 * TextViews line up row by row. A day whose hours report isAllDay is shown as closed, with
	 * empty open and dash cells and the Closed string in the close column.
	 */
	private void fillHoursTable(int idDaynames, int idOpenhours, int idDash, int idClosehours) {
		DateFormatSymbols dateSymbols = new DateFormatSymbols(Locale.getDefault());
		String[] daynames = dateSymbols.getWeekdays();
		StringBuilder daynamesTxt = new StringBuilder();
		StringBuilder openhoursTxt = new StringBuilder();
		StringBuilder dashTxt = new StringBuilder();
		StringBuilder closehoursTxt = new StringBuilder();
		// DateFormatSymbols.getWeekdays() has an empty entry at index 0, and Calendar day numbers
		// 1..7 start at Sunday. The same day number is passed to getHoursForCalendarDay.
		for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
			daynamesTxt.append('\n');
			daynamesTxt.append(daynames[dayOfWeek]);
			daynamesTxt.append(':');
			OpeningHours hours = sessionData.getHoursForCalendarDay(dayOfWeek);
			boolean isClosed = hours.isAllDay();
			openhoursTxt.append('\n');
			openhoursTxt.append(isClosed ? "" : Utils.formatTimeOnly(hours.getOpenTime()));
			dashTxt.append('\n');
			dashTxt.append(isClosed ? "" : "-");
			closehoursTxt.append('\n');
			closehoursTxt.append(isClosed ? getString(R.string.Closed) : Utils.formatTimeOnly(hours.getCloseTime()));
		}
		// Every row was prefixed with a newline, so substring(1) drops only the first one; the
		// loop runs seven times, so no builder is empty here.
		setTextById(idDaynames, daynamesTxt.substring(1));
		setTextById(idOpenhours, openhoursTxt.substring(1));
		setTextById(idDash, dashTxt.substring(1));
		setTextById(idClosehours, closehoursTxt.substring(1));
	}
	
	// Separates the phone number from an optional extension (" ext", " ext.", " ext. ")
	private static final Pattern extPattern = Pattern.compile(" ext\\.? ?", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Does nothing without session data; otherwise it hands this activity and the session to the
	 * app's openMaps.
	 */
	public void onButton1(View view) {
		if (sessionData == null)
			return;
		getNciApp().openMaps(this, sessionData);
	}

	public void onButton2(View view) {
		String phone = sessionData.getPhone();
		// The split limit of 2 keeps anything after the first extension marker in the extension.
		// For example, "(555) 123-4567 ext. 89" splits into "(555) 123-4567" and "89", giving
		// "tel:5551234567;89". With no marker there is one part and the extension stays null.
		String[] parts = extPattern.split(phone, 2);
		String numbers = parts[0];
		String extension = (parts.length > 1) ? parts[1] : null;
		// Only parentheses, spaces and hyphens are removed; other characters such as dots or a
		// plus sign stay in the number.
		String formatted = "tel:" + numbers.replaceAll("[() -]", "");

		if (extension != null) {
			formatted += ";" + extension;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(formatted));
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any setTextById or findViewById call below, because they
		// look up views in it.
		setContentView(R.layout.storeinfo);
		setTitle(sessionData.getBrandName());
		setTextById(R.id.info_storename, sessionData.getName());
		setTextById(R.id.info_address, sessionData.getFullAddress());

		fillHoursTable(R.id.info_hourslabels, R.id.info_openhours, R.id.info_dashhours, R.id.info_closehours);
		
		updateBusinessHours();
		
		updateMessageViews();

		setTextResource(R.id.button1, R.string.directionsbtn_text);
		
		Button callButton = (Button)findViewById(R.id.button2);
		// The same phone string is the button label and the number onButton2 dials. An empty
		// string also matches the pattern below, so that case disables the button too.
		String phone = sessionData.getPhone();
		callButton.setText(phone);
		// no dialable number: only zeros and non-digit characters
		if (phone.matches("[0[^\\d]]*"))
			callButton.setEnabled(false);
	}
	
	@Override
	protected void onResume() {
		// Runs after onCreate and again each time the screen returns. The directions label is
		// translated from the button's current text, which onCreate set from a resource.
		super.onResume();
		Branding themeHelper = getThemeHelper();
		int baseColor = themeHelper.markerStyle.markerColor;

		TextView storename = (TextView) findViewById(R.id.info_storename);
		storename.setTextColor(baseColor);

		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(themeHelper.translate(button1.getText().toString()));
		// MULTIPLY tints the existing button background with the brand colour instead of replacing
		// it.
		button1.getBackground().setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);

		Button button2 = (Button) findViewById(R.id.button2);
		button2.getBackground().setColorFilter(baseColor, PorterDuff.Mode.MULTIPLY);

		ColorStateList textColor = Utils.createPressedColorStateList(baseColor);
		button2.setTextColor(textColor);
	}
	
	/**
	 * These three checks read special wait-time values: -4 hides the hours block, -12 blanks the
	 * business-hours box, and -11 selects the appointment-only text.
	 */
	boolean isHoursSuppressed() {
		return sessionData.getCurrentEstimatedWaitTime() == -4;
	}
	
	boolean isNoHoursMessage() {
		return sessionData.getCurrentEstimatedWaitTime() == -12;
	}
	
	boolean isByAppointmentOnly() {
		return sessionData.getCurrentEstimatedWaitTime() == -11;
	}

	public Spanned toSpanned(String templateText) {
		// A null template yields null, which updateMessageViews treats as having no text.
		if (templateText == null)
			return null;
		return HtmlTemplate.parseTemplate(templateText).toSpanned(sessionData);
	}

	public void updateBusinessHours() {
		// The first matching branch wins, and the default text stays when none match. For example,
		// a wait time of -11 together with a state flag of -13 shows the appointment text, while
		// -12 leaves the box empty.
		String hoursBox = getString(R.string.Check_In_During_Business_Hours);

		if (isByAppointmentOnly())
			hoursBox = getString(R.string.ByApptOnlyMessageText);

		else if (sessionData.getStateFlag() == -13)
			hoursBox = getString(R.string.MinutesUnavailableAfterOpenText, sessionData.getMinutesUnavailableAfterOpening());
		else if (sessionData.getStateFlag() == -6)
			hoursBox = getString(R.string.MinutesUnavailableBeforeCloseText, sessionData.getMinutesUnavailableBeforeClosing());

		else if (sessionData.getCurrentEstimatedWaitTime() == -6 || sessionData.getCurrentEstimatedWaitTime() == -7 || sessionData.getStateFlag() == -7)
			hoursBox = getString(R.string.MinutesUnavailableLongWaitBeforeCloseText);
		
		else if (isNoHoursMessage())
			hoursBox = "";
		else if (sessionData.isCheckInDisabled())
			hoursBox = getString(R.string.checkInDisabled);
		else if (sessionData.getCurrentEstimatedWaitTime() == -1)
			hoursBox = getString(R.string.Sorry_Net_Check_In_is_currently_unavailable_at_this_location);

		setTextById(R.id.info_business_hours, hoursBox);
	}

	public void updateMessageViews() {
		Spanned topSpan = toSpanned(sessionData.getEmergencyMessage());
		Spanned messageSpan = toSpanned(sessionData.getMessage());
		Spanned footerSpan = toSpanned(sessionData.getHoursFooter());

		TextView topTextView = (TextView) findViewById(R.id.info_message);
		// LinkMovementMethod makes links inside the templated spans clickable.
		topTextView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView bottomTextView = (TextView) findViewById(R.id.info_footer);
		bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView hoursTitleTextView = (TextView) findViewById(R.id.info_hours_title_textView);
		LinearLayout hoursLayout = (LinearLayout) findViewById(R.id.info_hours_layout);

		// A span counts as text only when it is non-null and its string is not empty, so a
		// template that renders to nothing counts as absent.
		boolean topHasText = topSpan == null ? false : !topSpan.toString().isEmpty();
		boolean messageHasText = messageSpan == null ? false : !messageSpan.toString().isEmpty();
		boolean bottomHasText = footerSpan == null ? false : !footerSpan.toString().isEmpty();

		// With an emergency message, or with hours suppressed, the hours block is made INVISIBLE
		// so it keeps its space, and the footer is removed. For example, an empty emergency
		// message with a wait time of -4 hides the top view as well.
		boolean hideHours = topHasText || isHoursSuppressed();

		if (hideHours) {
			if (topHasText) {
				// show top text view
				topTextView.setVisibility(View.VISIBLE);
				topTextView.setText(topSpan);
			} else
				topTextView.setVisibility(View.GONE);

			// hide right side text view
			hoursTitleTextView.setVisibility(View.INVISIBLE);
			hoursLayout.setVisibility(View.INVISIBLE);

			// hide bottom text view
			bottomTextView.setVisibility(View.GONE);

		} else {
			hoursTitleTextView.setVisibility(View.VISIBLE);
			hoursLayout.setVisibility(View.VISIBLE);

			// In the normal layout the store message is shown in the top TextView, because no
			// separate view is used for it.
			if (messageHasText) {
				// show top text view
				topTextView.setVisibility(View.VISIBLE);
				topTextView.setText(messageSpan);
			} else
				topTextView.setVisibility(View.GONE);

			if (bottomHasText) {
				bottomTextView.setVisibility(View.VISIBLE);
				bottomTextView.setText(footerSpan);
			} else
				bottomTextView.setVisibility(View.GONE);
		}
	}
}
