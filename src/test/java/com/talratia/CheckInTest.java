/*
 * Exercises the guest form that opens the check-in against a local CheckInServer: input filters
 * and formatting, when the check-in button is enabled, the values stored on the guest, and which
 * screen starts next. Static helpers open the form, find fields by their generated ids, tap the
 * button and read the started intent. ConfirmationTest also uses checkInAtStore104 to reach a
 * confirmed check-in. Some tests change a store's settings directly after selecting it and before
 * opening the form, so that the form is built from those settings.
 */
package com.talratia;

import static com.talratia.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talratia.activities.CheckIn;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.SelectEmployee;
import com.talratia.activities.StoreInfo;
import com.talratia.lifelabs.R;
import com.talratia.model.Store;
import com.talratia.views.DatePickerEditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/** Job 6: the check-in form, its field rules, the closing-soon warning and the next step. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    /**
     * Opens the form; each caller selects its store through AppDriver beforehand.
     */
    static CheckIn open() {
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), CheckIn.class));
    }

    /** The form's edit texts have ids from 101 on, one per field in form order. */
    static EditText field(CheckIn screen, int index) {
        // Index 1 is id 101. The index counts fields in form order, including fields that are not
        // edit texts, as the mobile field at index 4 in fieldTypesAreValidated shows.
        return (EditText) screen.findViewById(100 + index);
    }

    static boolean canCheckIn(CheckIn screen) {
        // The button's enabled state is the form's verdict that every active field is valid.
        return screen.findViewById(R.id.checkin_button).isEnabled();
    }

    static void checkIn(CheckIn screen) {
        screen.findViewById(R.id.checkin_button).performClick();
        // Pumps once with a zero limit after the tap, so that work posted by the tap has run
        // before the caller looks for the next screen or a dialog.
        AppDriver.pump(0);
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first search: children are searched in order before the view itself, so a matching
        // group is returned only when none of its descendants match, and null comes back when
        // nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    static Map<String, Object> sentForm() {
        // The guest's extras hold the values the form submitted, keyed by field name.
        return ((NCIApp) RuntimeEnvironment.getApplication()).getGuest().getExtras();
    }

    static String nextScreen() {
        // Throws a NullPointerException when no screen was started, so it is called only after a
        // check-in that must move on.
        return AppDriver.nextStarted().getComponent().getClassName();
    }

    /** Fills store 104's own form (names, optional phone, health card, reason) and checks in. */
    static Intent checkInAtStore104() throws Exception {
        Store store = AppDriver.selectStore(104);
        CheckIn screen = open();
        // Store 104's form is a single step, so the label carries no step count and the button
        // reads Check In.
        assertEquals("Your Information", text(screen, R.id.step_label));
        assertEquals("Check In", text(screen, R.id.checkin_button));
        field(screen, 1).setText("Ana");
        field(screen, 2).setText("Silva");
        // Digits only, exactly ten.
        field(screen, 4).setText("12-34 56");
        // Non-digits are dropped as they are typed: 12-34 56 keeps 123456, and six digits are too
        // few to enable the button.
        assertEquals("123456", field(screen, 4).getText().toString());
        assertFalse(canCheckIn(screen));
        field(screen, 4).setText("1234567890");
        assertTrue(canCheckIn(screen));
        // The test waits for the store's services to arrive before tapping.
        assertTrue(AppDriver.pumpUntil(store::hasServices, 10000));
        checkIn(screen);
        // The one-slot array lets the polling lambda keep the intent it found; the intent is
        // returned unlaunched so that callers decide how to open the confirmation.
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.pumpUntil(() -> (next[0] = AppDriver.nextStarted()) != null, 10000));
        assertEquals("1234567890", sentForm().get("healthCard"));
        // The untouched reason field is still sent, as an empty string.
        assertEquals("", sentForm().get("reason"));
        return next[0];
    }

    @Test
    public void defaultFormLeadsToTheNextStep() throws Exception {
        Store store = AppDriver.selectStore(101);
        CheckIn screen = open();
        // Store 101's default form is step 1 of 3 and starts disabled, since the name is empty.
        assertEquals("Step 1 of 3 - Your Information", text(screen, R.id.step_label));
        assertEquals("Continue Check-In", text(screen, R.id.checkin_button));
        assertFalse(canCheckIn(screen));
        // Names keep letters, digits, dots, apostrophes and spaces.
        field(screen, 1).setText("Ana O'Neil!");
        // The '!' is dropped as it is typed, leaving Ana O'Neil, and the name alone enables the
        // button.
        assertEquals("Ana O'Neil", field(screen, 1).getText().toString());
        assertTrue(canCheckIn(screen));
        // Phones are formatted as typed; 8 digits is neither 7 nor 10.
        field(screen, 2).setText("41655501");
        // Formatting follows the digits: 41655501 becomes (416) 555-01, and eight digits disable
        // the button again even though the name is valid.
        assertEquals("(416) 555-01", field(screen, 2).getText().toString());
        assertFalse(canCheckIn(screen));
        field(screen, 2).setText("4165550199");
        assertEquals("(416) 555-0199", field(screen, 2).getText().toString());
        assertTrue(canCheckIn(screen));

        // The next step lists providers, so the test waits for them before tapping.
        assertTrue(AppDriver.pumpUntil(store::hasEmployees, 10000));
        checkIn(screen);
        // The name and phone are sent as they were shown, filtered and formatted.
        assertEquals(SelectEmployee.class.getName(), nextScreen());
        assertEquals("Ana O'Neil", sentForm().get("name"));
        assertEquals("(416) 555-0199", sentForm().get("phone"));
    }

    @Test
    public void customFormChecksInInOneStep() throws Exception {
        // Store 104's one-step form goes straight to the confirmation and links the guest to the
        // check-in.
        assertEquals(CheckInConfirmation.class.getName(), checkInAtStore104().getComponent().getClassName());
        assertTrue(((NCIApp) RuntimeEnvironment.getApplication()).getGuest().isLinked());
    }

    @Test
    public void fieldTypesAreValidated() throws Exception {
        Store store = AppDriver.selectStore(101);
        // The store is switched to custom fields before the form opens, so the form is built from
        // this list: an email, a 1-to-3 number shown as a counter, a checkbox tied to mobile, the
        // mobile text and a required select with A and B.
        store.setUseCustomFields(true);
        store.setStoreFormFields(new JSONArray("["
                + "{displayOrder:1,displayType:0,name:'email',formField:{type:'email',label:'Email',required:true}},"
                + "{displayOrder:2,displayType:1,name:'numberOfCustomers',formField:{type:'number',required:true,minValue:'1',maxValue:'3'}},"
                + "{displayOrder:3,displayType:0,name:'sms',formField:{type:'checkbox',typeInfo:'{\"m\":\"Text me\",\"c\":[\"mobile\"]}'}},"
                + "{displayOrder:4,displayType:0,name:'mobile',formField:{type:'text',required:true,typeInfo:'{\"k\":\"mobile\"}'}},"
                + "{displayOrder:5,displayType:0,name:'reason',formField:{type:'select',required:true,typeInfo:'{\"o\":[\"A\",\"B\"]}'}}]"));
        CheckIn screen = open();
        // The number field is shown as plus and minus buttons around a value, and the value view
        // is found through the plus button's parent.
        View plus = screen.findViewById(R.id.field_tag_plus);
        TextView guests = ((View) plus.getParent()).findViewById(R.id.field_tag_value);
        CheckBox sms = first(screen.findViewById(R.id.checkin_field_container), CheckBox.class);
        // Mobile is fourth in displayOrder, so it is field index 4.
        EditText mobile = field(screen, 4);

        // A number starts at its minimum and stays within its bounds.
        assertEquals("1", guests.getText().toString());
        // From the minimum of 1, three taps of plus go to 2, then 3, then stay at the maximum 3;
        // minus then gives 2.
        for (int i = 0; i < 3; i++) {
            plus.performClick();
        }
        screen.findViewById(R.id.field_tag_minus).performClick();
        assertEquals("2", guests.getText().toString());

        field(screen, 1).setText("ana@example.com");
        // A required select starts on its empty entry.
        assertFalse(canCheckIn(screen));
        // The entries are the empty one at 0, then A and B, so selection 2 sends reason=B.
        first(screen.findViewById(R.id.checkin_field_container), Spinner.class).setSelection(2);
        // An address without a domain ending, such as ana@example, fails the email check.
        field(screen, 1).setText("ana@example");
        assertFalse(canCheckIn(screen));
        field(screen, 1).setText("ana@example.com");
        assertTrue(canCheckIn(screen));

        // The checkbox switches its dependent field on; a disabled field neither blocks nor is sent.
        assertFalse(mobile.isEnabled());
        // Checking the box enables mobile and makes it count, so the empty mobile disables the
        // button until it is filled.
        sms.setChecked(true);
        assertTrue(mobile.isEnabled());
        assertFalse(canCheckIn(screen));
        mobile.setText("555 0101");
        assertTrue(canCheckIn(screen));
        // Unchecking disables mobile again; its filled value no longer blocks the button and is
        // not sent.
        sms.setChecked(false);
        assertTrue(canCheckIn(screen));

        assertTrue(AppDriver.pumpUntil(store::hasEmployees, 10000));
        checkIn(screen);
        assertEquals(SelectEmployee.class.getName(), nextScreen());
        // The TreeMap prints the map in key order; mobile is absent and the unchecked box is sent
        // as false.
        assertEquals("{email=ana@example.com, numberOfCustomers=2, reason=B, sms=false}",
                new TreeMap<>(sentForm()).toString());
    }

    @Test
    public void birthDateIsPickedWithinItsBoundsAndNoProviderMeansUnavailable() throws Exception {
        Store store = AppDriver.selectStore(102);
        // A negative count is set before the form opens; the tap at the end of this test then
        // moves on with no closing-soon prompt to answer.
        store.setMinutesUntilClose(-1);
        CheckIn screen = open();
        field(screen, 1).setText("Ana");
        field(screen, 2).setText("Silva");
        // On store 102, field 4 is a date picker, and a birth date is needed before the button
        // enables.
        DatePickerEditText birth = (DatePickerEditText) field(screen, 4);
        assertFalse(canCheckIn(screen));

        birth.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, Calendar.MAY, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pump(0);
        // The deprecated Date constructor counts years from 1900, so Date(80, MAY, 5) is 5 May
        // 1980, the day picked in the dialog.
        assertEquals(new Date(80, Calendar.MAY, 5), birth.getDate());
        assertTrue(canCheckIn(screen));
        // Bounds: 1899-01-01 up to today.
        Calendar day = Calendar.getInstance();
        // Tomorrow, with its time cleared, is past the upper bound and disables the button.
        day.add(Calendar.DAY_OF_MONTH, 1);
        birth.setDate(DatePickerEditText.clearTime(day.getTime()));
        assertFalse(canCheckIn(screen));
        // Year -2 is 1898, so 31 December 1898 is one day before the lower bound.
        birth.setDate(new Date(-2, Calendar.DECEMBER, 31));
        assertFalse(canCheckIn(screen));
        // Today itself is inside the bounds.
        birth.setDate(DatePickerEditText.clearTime(new Date()));
        assertTrue(canCheckIn(screen));

        // A store that needs a provider but lists none cannot take the check-in.
        store.setChooseEmployee(true);
        // The form sends the guest to StoreInfo instead of the provider step, shows the
        // unavailable toast and finishes itself.
        checkIn(screen);
        assertEquals(StoreInfo.class.getName(), nextScreen());
        assertEquals(screen.getString(R.string.Sorry_Net_Check_In_is_currently_unavailable_at_this_location),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingSoonAsksBeforeGoingOn() throws Exception {
        Store store = AppDriver.selectStore(101);
        CheckIn screen = open();
        field(screen, 1).setText("Ana");
        assertTrue(AppDriver.pumpUntil(store::hasEmployees, 10000));

        // Twenty minutes before closing brings up the prompt, whose message starts with the
        // minutes left.
        store.setMinutesUntilClose(20);
        checkIn(screen);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Closing Soon", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("This location closes in 20 minutes, at "));
        // Declining keeps the guest on the form, and no screen is started.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.pump(0);
        assertNull(AppDriver.nextStarted());

        // Zero minutes still brings the prompt, worded as 1 minute, and accepting goes on to the
        // provider step.
        store.setMinutesUntilClose(0);
        checkIn(screen);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("This location closes in 1 minute, at "));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pump(0);
        assertEquals(SelectEmployee.class.getName(), nextScreen());
    }
}
