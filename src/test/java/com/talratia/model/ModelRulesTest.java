/*
 * Checks the model classes directly on JSON shaped the way the server sends it. The areas covered
 * are HTML templates with placeholders and links, branding lookups by locale and parent, marker
 * colour inheritance, form field parsing, store parsing, opening hours, and change detection for
 * customers and stores. storeJson and store are public static helpers that StoreMapFragmentTest
 * also uses to build stores. setUp forces the default locale to US and tearDown restores it, since
 * many lookups and time formats depend on it; single tests switch it further to check locale
 * rules.
 */
package com.talratia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.Spanned;
import android.text.style.URLSpan;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model's rules: templates, branding, marker styles, form fields, store parsing, hours, updates. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * The caller's default locale, saved in setUp and restored in tearDown so a test's locale
     * changes do not leak into other tests.
     */
    private Locale locale;

    /** A store as the server sends it; hours: one "open/close" for all days, or seven (Monday first). */
    public static JSONObject storeJson(long id, int wait, String extra, String... hours) throws JSONException {
        // Fixed fields shared by every test store; the id, the wait, the hours and any extra
        // fields are added below.
        JSONObject o = new JSONObject("{brandName:'Northway Labs',name:'Queen West',number:'NW-101',"
                + "latitude:43.6487,longitude:-79.3976,street:'412 Queen St W',city:'Toronto',state:'ON',"
                + "zipCode:'M5V 2A8',phone:'(416) 555-0101',chooseEmployee:false}");
        // The server nests the id two objects deep, as objectId.idSnapshot.id.
        o.put("objectId", new JSONObject().put("idSnapshot", new JSONObject().put("id", id)));
        o.put("currentEstimatedWaitTime", wait);
        JSONArray week = new JSONArray();
        for (int d = 1; d <= 7; d++) {
            // With one entry every day gets it; with seven, day d takes index d - 1. Each entry
            // splits on the slash into open and close time.
            String[] h = hours[hours.length == 1 ? 0 : d - 1].split("/");
            week.put(new JSONObject().put("dayOfWeek", d).put("openTime", h[0]).put("closeTime", h[1]));
        }
        o.put("hours", week);
        // Extra keys are copied last, so they replace fixed values; for example {name:'King West'}
        // renames the store.
        JSONObject x = new JSONObject(extra);
        for (Iterator<String> k = x.keys(); k.hasNext(); ) {
            String key = k.next();
            o.put(key, x.get(key));
        }
        return o;
    }

    public static Store store(long id, int wait, String extra, String... hours) throws Exception {
        // With no hours given, every day runs from 09:00 to 17:00.
        return new StoreParser().parseStore(storeJson(id, wait, extra, hours.length == 0
                ? new String[] {"09:00:00.000/17:00:00.000"} : hours));
    }

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // US English gives the 12 hour times and English texts the assertions expect.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void htmlTemplatePlaceholdersAndLinks() throws Exception {
        Store s = store(101, 5, "{street2:'Unit 2',proximity:'1.3 km'}");
        // Tags name store fields and may carry a format after a comma. <nope> and the empty tag
        // print nothing, and %% prints a single percent sign.
        HtmlTemplate t = HtmlTemplate.parseTemplate(
                "At <name>:\n<address>\n<proximity,(%s away)><nope><> <phone,%s%%>");
        // <address> spreads over lines: street, street2, then city, state and postal code on one
        // line.
        assertEquals("At Queen West:\n412 Queen St W\nUnit 2\nToronto, ON M5V 2A8\n(1.3 km away) (416) 555-0101%",
                t.toSpanned(s).toString());
        // An empty value skips its format; an unclosed tag or link swallows the rest.
        Store bare = store(102, 5, "{}");
        assertEquals("x", HtmlTemplate.parseTemplate("<proximity,(%s away)>x<name").toSpanned(bare).toString());
        assertEquals("y", HtmlTemplate.parseTemplate("y<!a!http://a.example/!z").toSpanned(bare).toString());
        assertNull(HtmlTemplate.parseTemplate(null));

        // Link tags take the form <!a!url!label!>, and placeholders work inside the url and the
        // label. The tel: link keeps its label as plain text, and the !b! tag prints nothing.
        Spanned links = HtmlTemplate.parseTemplate("<!a!https://maps.example/?q=<number>!Map of <name>!> "
                + "<!a!tel:<phone>!Call!> <!a!mailto:info@example.com!><!b!http://b.example/!B!>").toSpanned(s);
        assertEquals("Map of Queen West Call mailto:info@example.com", links.toString());
        List<String> urls = new ArrayList<>();
        for (URLSpan span : links.getSpans(0, links.length(), URLSpan.class)) {
            urls.add(span.getURL());
        }
        // Only http(s) and mailto become links; a missing label reuses the url.
        assertEquals(Arrays.asList("https://maps.example/?q=NW-101", "mailto:info@example.com"), urls);
    }

    private static Branding categoryBranding() throws Exception {
        // As NCIApp builds it: the server's category info over the loaded branding.
        Branding.load(RuntimeEnvironment.getApplication().getResources());
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
        return new Branding(data.getJSONObject("categoryInfo").getJSONObject("lifelabs"), Branding.instance);
    }

    @Test
    public void brandingLookupsAndFallbacks() throws Exception {
        Branding b = categoryBranding();
        assertEquals("location", b.getLocationType()); // own value
        assertEquals("Lab Check-In", b.getNciTitle()); // parent (branding.json)
        assertEquals("Check In", b.getCheckin()); // grandparent (defaultbranding.json)
        assertEquals("lifelabs", b.getCategory());
        assertEquals("Urine Test", b.toEnglishFilter("Urine Test"));
        Store s = store(101, 5, "{}");
        assertEquals("Cancel your appointment at Queen West?", b.getCancelApptTemplate().toSpanned(s).toString());

        // From here lookups go by language and country, but the filters can still be read in
        // English by passing Locale.ENGLISH.
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("centre", b.getLocationType()); // language entry, no country entry
        assertEquals("Wait List Full", b.getWaitExceedsClosingText()); // no French entry: own root value
        assertEquals(Arrays.asList("Blood Test", "Urine Test", "ECG", "Other"), b.getServiceFilters(Locale.ENGLISH));
        assertEquals("Urine Test", b.toEnglishFilter("Analyse d'urine"));
        assertEquals("Blood Test", b.toEnglishFilter("Inconnu")); // unmatched: first entry

        // Three levels of one key: root A, fr gives B, and fr.CA gives C. The locale is still
        // Canadian French here, so the country entry wins.
        Branding c = new Branding(new JSONObject("{ncititle:'A',fr:{ncititle:'B',CA:{ncititle:'C'}},"
                + "cancelTemplate:'Leave <name>?',branding:{servicemultiselect:'false'}}"), null);
        assertEquals("C", c.getNciTitle());
        Locale.setDefault(Locale.FRANCE);
        assertEquals("B", c.getNciTitle());
        Locale.setDefault(Locale.GERMANY);
        assertEquals("A", c.getNciTitle());
        // With no serviceFilters and no parent, the list is empty and toEnglishFilter falls back
        // to an empty string.
        assertTrue(c.getServiceFilters(null).isEmpty());
        assertEquals("", c.toEnglishFilter("x"));
        assertEquals("Leave Queen West?", c.getCancelApptTemplate().toSpanned(s).toString()); // general fallback
    }

    @Test
    public void markerStyleInheritance() throws Exception {
        Branding.load(RuntimeEnvironment.getApplication().getResources());
        MarkerStyle style = Branding.instance.markerStyle;
        // Colours are ARGB ints with full alpha. The fields are boxed, as the null closedColor
        // below shows, so each is cast for the int comparison.
        assertEquals(0xFF00796B, (int) style.markerColor); // own primary
        assertEquals(0xFF1976D2, (int) style.checkInColor); // inherited
        assertEquals(0xFF2E7D32, (int) style.checkedInColor);
        assertFalse(style.serviceMultiSelect);

        // An override entry locks its colour for every child, while branding entries are defaults
        // that a child may replace.
        Branding root = new Branding(new JSONObject("{override:{checkin:'#000000'},branding:{checkedin:'#00ff00',"
                + "servicemultiselect:'true',textoption:'lowercase'}}"), null);
        assertEquals(0xFF000000, (int) root.markerStyle.markerColor); // no primary: the check-in colour
        // The textoption lowercase makes translate lower-case the text.
        assertEquals("check in", root.translate("Check In"));
        MarkerStyle child = new Branding(new JSONObject("{branding:{checkin:'#ffffff',closed:'#ff0000'}}"), root).markerStyle;
        assertEquals(0xFF000000, (int) child.checkInColor); // locked by the root's override
        assertEquals(0xFFFF0000, (int) child.closedColor);
        assertEquals(0xFF00FF00, (int) child.checkedInColor);
        assertTrue(child.serviceMultiSelect);
        // A colour set at no level stays null rather than taking another colour.
        assertNull(root.markerStyle.closedColor);
        // a root without the flag selects a single service
        assertFalse(new MarkerStyle(new JSONObject("{branding:{checkin:'#000000'}}"), null).serviceMultiSelect);
    }

    @Test
    public void formFieldParsing() throws Exception {
        // Six fields given out of display order. displayType picks the width, and 0 drops the
        // field. typeInfo is a JSON string nested inside the JSON; the last field's typeInfo does
        // not parse.
        JSONArray fields = new JSONArray("[{displayOrder:3,displayType:1,name:'phone',formField:{type:'phone',"
                + "label:'Phone',maxLength:10,minLength:7,placeholder:'(###) ###-####',"
                + "typeInfo:'{\"fr\":{\"l\":\"T\u00e9l\u00e9phone\",\"h\":\"### ###-####\"}}'}},"
                + "{displayOrder:5,displayType:0,name:'dropped',formField:{type:'text'}},"
                + "{displayOrder:1,displayType:9,name:'name',formField:{type:'name',label:'Name',required:true,maxLength:35,minLength:1}},"
                + "{displayOrder:2,displayType:4,name:'numberOfCustomers',formField:{type:'number',label:'Guests',maxValue:5,minValue:null}},"
                + "{displayOrder:4,displayType:2,name:'reason',formField:{type:'select',label:'Reason',"
                + "typeInfo:'{\"o\":[\"A\",\"B\"],\"m\":\"Why?\",\"small\":true,\"k\":\"x\"}'}},"
                + "{displayOrder:5,displayType:3,name:'other',formField:{type:'weird',label:'Other',typeInfo:'not json'}}]");
        Store s = store(104, 5, new JSONObject().put("useCustomFields", true).put("storeFormFields", fields).toString());
        List<FormField> f = s.getFormFields("Northway");
        List<String> names = new ArrayList<>();
        for (FormField field : f) {
            names.add(field.getName() + ":" + field.getType() + ":" + field.getWidth() + ":" + field.isRequired()
                    + ":" + field.getMinLength() + "-" + field.getMaxLength() + ":" + field.getMinValue() + "-" + field.getMaxValue());
        }
        // The list is sorted by displayOrder, and the displayType 0 field with order 5 is gone.
        // The unknown type 'weird' falls back to TEXT, and a null minValue stays null.
        assertEquals(Arrays.asList("name:NAME:FULL:true:1-35:null-null", "numberOfCustomers:NUMBER:BREAK_HALF:false:null-null:null-5",
                "phone:PHONE:HALF:false:7-10:null-null", "reason:SELECT:JOIN_RIGHT:false:null-null:null-null",
                "other:TEXT:JOIN_LEFT:false:null-null:null-null"), names);
        FormField guests = f.get(1), phone = f.get(2), reason = f.get(3), other = f.get(4);
        assertFalse(guests.isCountable());
        // Select options gain an empty first entry before the o list. The m, small and k keys fill
        // the help text, the size and the extra.
        assertEquals(Arrays.asList("", "A", "B"), reason.getOptions());
        assertEquals("Why?", reason.getHelpText());
        assertTrue(reason.isSmall());
        assertEquals("x", reason.getExtra());
        assertNull(other.getExtra());
        assertEquals("Phone", phone.getLabel());
        assertEquals("(###) ###-####", phone.getPlaceholder());
        // Under Canadian French the fr entry in typeInfo supplies label l and placeholder h. A
        // field without one keeps its plain label.
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("T\u00e9l\u00e9phone", phone.getLabel());
        assertEquals("### ###-####", phone.getPlaceholder());
        assertEquals("Guests", guests.getLabel());
        Locale.setDefault(Locale.US);

        // Unparseable custom fields and the defaults: wait-list client, birth date, plain.
        Store broken = store(104, 5, "{useCustomFields:true,storeFormFields:[{displayOrder:1}]}");
        List<FormField> wait = broken.getFormFields("Acme-Labs");
        assertEquals(FormField.FieldType.LABEL, wait.get(0).getType());
        assertEquals(5, wait.size());
        // collectBirthDate adds birthDate as the fourth field.
        List<FormField> half = store(102, 5, "{collectBirthDate:true}").getFormFields("Northway");
        assertEquals("birthDate", half.get(3).getName());
        // A store with no settings gets two fields.
        assertEquals(2, store(101, 5, "{}").getFormFields("Northway").size());
        // update() drops the cached fields, so the new settings apply.
        s.update(store(104, 5, "{}"));
        assertEquals(2, s.getFormFields("Northway").size());
    }

    @Test
    public void storeParserRules() throws Exception {
        String[] hours = new String[7];
        for (int d = 1; d <= 7; d++) {
            // Day d opens at d o'clock and closes half an hour later, so each day's hours can be
            // told apart.
            hours[d - 1] = "0" + d + ":00:00.000/0" + d + ":30:00.000";
        }
        JSONObject json = storeJson(104, 12, "{nextAppointmentTime:'2030-01-02T09:30:00',brandInfo:"
                + "{message:'Bring your card.',hoursFooter:'null',fr:{message:'Apportez votre carte.'}}}", hours);
        // After reversing, Sunday, day 7, comes first in the array.
        JSONArray week = json.getJSONArray("hours"), reversed = new JSONArray();
        for (int i = 6; i >= 0; i--) {
            reversed.put(week.get(i)); // keyed by dayOfWeek, not by position
        }
        Store s = new StoreParser().parseStore(json.put("hours", reversed));
        assertEquals(104, s.getStoreId());
        // A missing street2 becomes an empty string and a missing stateFlag becomes zero.
        assertEquals("", s.getStreet2());
        assertEquals(0, s.getStateFlag());
        // Date.getYear counts from 1900, so 2030 reads as 130.
        assertEquals(2030 - 1900, s.getNextAppointmentTime().getYear());
        // An unparseable appointment time gives null instead of failing the parse.
        assertNull(store(1, 5, "{nextAppointmentTime:'soon'}").getNextAppointmentTime());
        Calendar open = Calendar.getInstance();
        for (int d = 1; d <= 7; d++) {
            open.setTime(s.getHoursForDay(d).getOpenTime());
            assertEquals(d, open.get(Calendar.HOUR_OF_DAY));
        }
        // Calendar.SUNDAY maps to day 7 in the Monday-first numbering.
        assertEquals(7, s.getHoursForCalendarDay(Calendar.SUNDAY).getDayOfWeek());
        assertEquals("Bring your card.", s.getMessage());
        assertNull(s.getHoursFooter()); // the text "null" counts as none
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("Apportez votre carte.", s.getMessage());

        // Three stores that must fail: one with six days of hours, one with no phone, and one with
        // useCustomFields but no storeFormFields.
        JSONObject sixDays = storeJson(1, 5, "{}", "09:00:00.000/17:00:00.000");
        sixDays.getJSONArray("hours").remove(6);
        JSONObject noPhone = storeJson(2, 5, "{}", "09:00:00.000/17:00:00.000");
        noPhone.remove("phone");
        JSONObject[] bad = {sixDays, noPhone,
                storeJson(3, 5, "{useCustomFields:true}", "09:00:00.000/17:00:00.000")};
        for (JSONObject b : bad) {
            try {
                new StoreParser().parseStore(b);
                fail("parsed " + b);
            } catch (JSONException expected) {
            }
        }
        // One bad store fails the whole list; it is not skipped.
        try {
            new StoreParser().parseStores(new JSONArray().put(storeJson(1, 5, "{}", "09:00:00.000/17:00:00.000")).put(sixDays));
            fail("a bad store in the list was accepted");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void openingHours() throws Exception {
        Calendar c = Calendar.getInstance();
        for (int d = 1; d <= 7; d++) {
            // The open time for each weekday lands on that weekday, and the day numbers convert
            // both ways.
            OpeningHours h = new OpeningHours("09:30:00.000", "17:00:00.000", d);
            c.setTime(h.getOpenTime());
            assertEquals(OpeningHours.toCalendarDay(d), c.get(Calendar.DAY_OF_WEEK));
            assertEquals(d, OpeningHours.toMondayFirst(c.get(Calendar.DAY_OF_WEEK)));
            long ahead = h.getOpenTime().getTime() - System.currentTimeMillis();
            // The date is that weekday of this week or the next: less than a day behind now and
            // less than seven days ahead.
            assertTrue("that day of this week or the next: " + ahead, ahead > -86_400_000L && ahead < 7 * 86_400_000L);
            assertEquals("9:30", h.formatTimeShort(h.getOpenTime()));
            // Whole hours drop the minutes in 12 hour form, so 17:00 prints as 5.
            assertEquals("5", h.formatTimeShort(h.getCloseTime()));
            assertFalse(h.isAllDay());
        }
        // Open and close both at midnight count as all day.
        assertTrue(new OpeningHours("00:00:00.000", "00:00:00.000", 3).isAllDay());
        // Both conversions pass zero through unchanged.
        assertEquals(0, OpeningHours.toMondayFirst(0));
        assertEquals(0, OpeningHours.toCalendarDay(0));
        try {
            // A time without seconds and milliseconds is rejected with ParseException.
            new OpeningHours("9:30", "17:00:00.000", 1);
            fail("bad time accepted");
        } catch (ParseException expected) {
        }
    }

    private static Employee customer(String json) throws JSONException {
        // A base customer record; the extra JSON is appended after a comma inside the braces.
        return Employee.fromJson(new JSONObject("{objectId:{idSnapshot:{id:5012}},firstName:'Marcus',lastName:'Okafor',"
                + "active:true,deleted:false,checkedIn:false,productIds:[1011]" + (json.isEmpty() ? "" : "," + json) + "}"));
    }

    @Test
    public void customerAndStoreUpdates() throws Exception {
        Employee c = customer("");
        // One counter per listener: customer services, store employees and store changes.
        int[] calls = new int[3];
        c.addListener(() -> calls[0]++);
        // Identical data reports no change.
        assertFalse(c.update(customer("")));
        assertTrue(c.update(customer("active:false")));
        assertTrue(c.update(customer("active:false,nextAppointmentTime:'2030-01-02T09:30:00'")));
        assertEquals(0, calls[0]); // only a change of services calls the listeners
        assertTrue(c.update(customer("active:false,nextAppointmentTime:'2030-01-02T09:30:00',productIds:[1011,1012]")));
        assertEquals(1, calls[0]);
        // Product ids come back as Longs in the order the JSON gave them.
        assertEquals(Arrays.asList(1011L, 1012L), c.getProductIds());
        try {
            Employee.fromJson(new JSONObject("{objectId:{idSnapshot:{id:1}},active:true,deleted:false,checkedIn:false}"));
            fail("customer without productIds");
        } catch (JSONException expected) {
        }

        // Appointments: sorted, next-available first; listeners only on a change.
        Store s = store(101, 10, "{}");
        s.addEmployeeListener(() -> calls[1]++);
        // NEXT_AVAILABLE comes first. The expected order of the rest matches sorting by last name,
        // or by first name where there is none.
        List<Employee> emps = Arrays.asList(new Employee(7, "Ana", "Silva"), new Employee(8, "Priya", null),
                c, Employee.NEXT_AVAILABLE);
        s.setEmployees(emps);
        assertEquals("[Next Available, Marcus Okafor, Priya, Ana Silva]", s.getEmployees().toString());
        // Setting an equal list again does not call the listener, so the count stays at one.
        s.setEmployees(emps);
        assertEquals(1, calls[1]);
        // The sorted list holds the same customer object that was passed in.
        assertSame(c, s.getEmployees().get(1));

        // Store.update: the wait (and for appointment stores the next time) decides; all else is copied.
        s.addChangeListener(() -> calls[2]++);
        // The wait is unchanged, so update reports false, yet the new name and disabled flag are
        // still copied.
        assertFalse(s.update(store(101, 10, "{name:'King West',checkInDisabled:true}")));
        assertEquals("King West", s.getName());
        assertTrue(s.isCheckInDisabled());
        assertTrue(s.update(store(101, 11, "{}")));
        assertEquals(1, calls[2]);
        // For an appointment store a new next time counts as a change, and so does losing it.
        String next = "{appointmentBased:true,nextAppointmentTime:'2030-01-02T09:30:00'}";
        assertTrue(s.update(store(101, 11, next)));
        assertFalse(s.update(store(101, 11, next)));
        assertTrue(s.update(store(101, 11, "{appointmentBased:true}")));
        assertNull(s.getNextAppointmentTime());
        // Three changes in all: the wait, the new next time and the cleared one.
        assertEquals(3, calls[2]);
        assertFalse(s.update(store(101, 11, "{nextAppointmentTime:'2030-01-02T09:30:00'}")));
        assertNull(s.getNextAppointmentTime()); // a walk-in store's time is not taken
    }
}
