// Stand-in for the check-in server that the app's ServerClient talks to. A small HTTP server
// (the JDK's com.sun.net.httpserver) that serves every path ServerClient calls. It keeps stores,
// products, employees, invoices, customer alerts and app usage counts in memory, loads the stores
// and the category info from a data file (stubs/server/data.json, relative to the project root,
// or the file named by the system property checkin.server.data), and computes its answers from
// the requests and the clock. Errors go out as "Message (nnn)", the form ServerException.parse
// reads; an unknown or voided invoice answers "Not found (404)".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInServer {
    // Invoice statuses, numbered as the app's WaitListEntry.EntryStatus.
    static final int WAITING = 0, NEARBY = 1, CONFIRMED = 2, INVITED = 3, SERVING = 4,
            FINISHED = 5, VOIDED = 7;

    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private static final int MAX_TIMES = 24;

    private static final Pattern STORE_EMPLOYEE_WAITS = Pattern.compile("/store/(\\d+)/employeeWaitTimes/public");
    private static final Pattern STORE_TIMES = Pattern.compile("/store/(\\d+)/availabletimes/public");
    private static final Pattern STORE_WAIT = Pattern.compile("/wait/(\\d+)/public");
    private static final Pattern INVOICE_ACTION = Pattern.compile("/invoice/(\\d+)/(wait|void|nearby)/public");
    private static final Pattern CUSTOMER_ALERT = Pattern.compile("/customer/(\\d+)/alert/public");

    private final JSONObject categoryInfo;
    private final double searchRadiusKm;
    private final Map<Long, StoreData> stores = new LinkedHashMap<>();
    private final Map<Long, Invoice> invoices = new LinkedHashMap<>();
    private final Map<Long, JSONObject> alerts = new HashMap<>();
    private final Map<String, Integer> appUsage = new HashMap<>();
    private long nextInvoiceId = 1001;
    private long nextAlertId = 1;

    private HttpServer httpServer;
    private ExecutorService executor;

    public CheckInServer() throws IOException, JSONException {
        JSONObject data = loadData();
        categoryInfo = data.getJSONObject("categoryInfo");
        searchRadiusKm = data.optDouble("searchRadiusKm", 50);
        JSONArray list = data.getJSONArray("stores");
        for (int i = 0; i < list.length(); i++) {
            StoreData store = new StoreData(list.getJSONObject(i));
            stores.put(store.id, store);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("checkin.server.port", 8089);
        int bound = new CheckInServer().start(port);
        System.out.println("Check-in server stand-in listening on http://127.0.0.1:" + bound);
    }

    /** Listens on 127.0.0.1 at the given port (0 picks a free one); returns the port bound. */
    public synchronized int start(int port) throws IOException {
        if (httpServer != null) {
            throw new IllegalStateException("already started");
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "check-in-server");
            t.setDaemon(true);
            return t;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        return httpServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            executor.shutdownNow();
            httpServer = null;
            executor = null;
        }
    }

    private static JSONObject loadData() throws IOException, JSONException {
        String path = System.getProperty("checkin.server.data", "stubs/server/data.json");
        File file = new File(path);
        byte[] bytes;
        if (file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        } else {
            try (InputStream in = CheckInServer.class.getResourceAsStream("/server/data.json")) {
                if (in == null) {
                    throw new FileNotFoundException(file.getAbsolutePath());
                }
                bytes = in.readAllBytes();
            }
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String body;
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String requestBody;
            try (InputStream in = exchange.getRequestBody()) {
                requestBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            body = route(exchange.getRequestMethod(), path, query, requestBody);
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage();
        } catch (JSONException | IllegalArgumentException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            body = "Bad request: " + e.getMessage();
        } catch (RuntimeException e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            body = "Server error";
        }
        String contentType = "application/json; charset=utf-8";
        if (status != HttpURLConnection.HTTP_OK) {
            // One line ending in " (nnn)", as ServerException.parse expects.
            body = String.valueOf(body).replaceAll("\\s+", " ").trim() + " (" + status + ")";
            contentType = "text/plain; charset=utf-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private synchronized String route(String method, String path, Map<String, String> query,
                                      String body) throws HttpError, JSONException {
        Instant now = Instant.now();
        for (Invoice invoice : invoices.values()) {
            advance(invoice, now);
        }
        Matcher m;
        switch (path) {
            case "/store/public":
                expect(method, "GET");
                return storesNear(query, now).toString();
            case "/store/info/public":
                expect(method, "GET");
                return categoryInfo(query).toString();
            case "/emp/public":
                expect(method, "GET");
                return employees(storeParam(query), now).toString();
            case "/product/public":
                expect(method, "GET");
                return products(storeParam(query)).toString();
            case "/invoice/public":
                expect(method, "PUT");
                return checkIn(storeParam(query), new JSONObject(body), now).toString();
            case "/customer/alert/public":
                expect(method, "POST");
                return createAlert(new JSONObject(body)).toString();
            case "/appusage/inc/public":
                expect(method, "POST");
                return recordUsage(query).toString();
            default:
                break;
        }
        if ((m = STORE_EMPLOYEE_WAITS.matcher(path)).matches()) {
            expect(method, "GET");
            return employeeWaitTimes(store(m.group(1)), now).toString();
        }
        if ((m = STORE_TIMES.matcher(path)).matches()) {
            expect(method, "POST");
            return availableTimes(store(m.group(1)), query, new JSONArray(body), now).toString();
        }
        if ((m = STORE_WAIT.matcher(path)).matches()) {
            expect(method, "GET");
            return storeWait(store(m.group(1)), now).toString();
        }
        if ((m = INVOICE_ACTION.matcher(path)).matches()) {
            Invoice invoice = invoice(m.group(1), query);
            switch (m.group(2)) {
                case "wait":
                    expect(method, "GET");
                    return invoiceStatus(invoice, now).toString();
                case "void":
                    expect(method, "GET");
                    return voidInvoice(invoice, now).toString();
                default:
                    expect(method, "POST");
                    return nearby(invoice, now).toString();
            }
        }
        if ((m = CUSTOMER_ALERT.matcher(path)).matches()) {
            JSONObject alert = alerts.get(Long.parseLong(m.group(1)));
            JSONObject request = new JSONObject(body);
            // The alert's name works as its key: a different name is not found.
            if (alert == null || (request.has("namePlain")
                    && !request.getString("namePlain").equals(alert.getString("name")))) {
                throw new HttpError(HttpURLConnection.HTTP_NOT_FOUND, "Not found");
            }
            if (method.equals("PATCH")) {
                updateAlert(alert, request);
            } else {
                expect(method, "POST");
            }
            return alert.toString();
        }
        throw new HttpError(HttpURLConnection.HTTP_NOT_FOUND, "Not found");
    }

    private static void expect(String method, String wanted) throws HttpError {
        if (!method.equals(wanted)) {
            throw new HttpError(HttpURLConnection.HTTP_BAD_METHOD, "Method not allowed");
        }
    }

    private StoreData storeParam(Map<String, String> query) throws HttpError {
        String id = query.get("store");
        if (id == null) {
            throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Missing store");
        }
        return store(id);
    }

    private StoreData store(String id) throws HttpError {
        StoreData store = null;
        try {
            store = stores.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // answered below
        }
        if (store == null) {
            throw new HttpError(HttpURLConnection.HTTP_NOT_FOUND, "Store not found");
        }
        return store;
    }

    private Invoice invoice(String id, Map<String, String> query) throws HttpError {
        Invoice invoice = invoices.get(Long.parseLong(id));
        String store = query.get("store");
        if (invoice == null || (store != null && !store.equals(Long.toString(invoice.storeId)))) {
            throw new HttpError(HttpURLConnection.HTTP_NOT_FOUND, "Not found");
        }
        return invoice;
    }

    // ---- stores ----

    private JSONArray storesNear(Map<String, String> query, Instant now) throws HttpError, JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Missing or bad lat/lng");
        }
        ZoneId zone = ZoneId.systemDefault();
        String tzOffset = query.get("tzoffset");
        if (tzOffset != null && !tzOffset.isEmpty()) {
            // The app sends minutes with the sign reversed: UTC+2 is -120.
            zone = ZoneOffset.ofTotalSeconds(-Integer.parseInt(tzOffset) * 60);
        }
        String category = query.get("category");
        boolean anyCategory = category == null || category.isEmpty() || category.equals("null");
        List<String> services = new ArrayList<>();
        String servicesParam = query.get("services");
        if (servicesParam != null) {
            for (String service : servicesParam.split(",")) {
                if (!service.trim().isEmpty()) {
                    services.add(service.trim());
                }
            }
        }

        List<StoreData> found = new ArrayList<>();
        Map<StoreData, Double> distances = new HashMap<>();
        for (StoreData store : stores.values()) {
            double km = distanceKm(lat, lng, store.data.getDouble("latitude"), store.data.getDouble("longitude"));
            if (km <= searchRadiusKm
                    && (anyCategory || category.equalsIgnoreCase(store.data.optString("category")))
                    && (services.isEmpty() || store.offersAny(services))) {
                found.add(store);
                distances.put(store, km);
            }
        }
        found.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        JSONArray result = new JSONArray();
        for (StoreData store : found) {
            result.put(storeJson(store, state(store, zone, now), distances.get(store), zone));
        }
        return result;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject storeJson(StoreData store, StoreState state, double km, ZoneId zone) throws JSONException {
        JSONObject data = store.data;
        JSONObject o = new JSONObject();
        o.put("objectId", objectId("Store", store.id));
        for (String key : new String[] {"brandName", "name", "number", "street", "street2", "city",
                "state", "zipCode", "phone"}) {
            o.put(key, data.optString(key));
        }
        o.put("latitude", data.getDouble("latitude"));
        o.put("longitude", data.getDouble("longitude"));
        o.put("proximity", String.format(Locale.US, "%.1f km", km));
        o.put("currentEstimatedWaitTime", state.wait);
        o.put("stateFlag", state.stateFlag);
        o.put("minutesUntilClose", state.minutesUntilClose);
        o.put("beforeOpenSameDay", state.beforeOpenSameDay);
        o.put("checkInAllowedNow", state.checkInAllowedNow);
        o.put("checkInBeforeOpenAllowed", data.optInt("checkInBeforeOpenMinutes") > 0);
        if (state.nextAppointment != null) {
            o.put("nextAppointmentTime", format(state.nextAppointment, zone));
        }
        for (String key : new String[] {"chooseEmployee", "appointmentBased", "collectBirthDate",
                "checkInDisabled", "shouldEncryptCustomers", "inviteEnabled",
                "requireArrivalConfirmationBeforeInvite", "requireMessagingForInvite", "useCustomFields"}) {
            o.put(key, data.optBoolean(key));
        }
        o.put("minutesUnavailableAfterOpening", data.optInt("minutesUnavailableAfterOpening"));
        o.put("minutesUnavailableBeforeClosing", data.optInt("minutesUnavailableBeforeClosing"));
        o.put("mapIconOffsetDirection", data.optInt("mapIconOffsetDirection"));
        if (data.optBoolean("useCustomFields")) {
            o.put("storeFormFields", data.getJSONArray("storeFormFields"));
        }
        if (data.has("brandInfo")) {
            o.put("brandInfo", data.getJSONObject("brandInfo"));
        }
        JSONArray hours = new JSONArray();
        for (int day = 1; day <= 7; day++) {
            int[] dayHours = store.hours[day];
            JSONObject entry = new JSONObject();
            entry.put("dayOfWeek", day);
            // A closed day has the same open and close time; midnight closing is sent as the
            // day's last moment.
            entry.put("openTime", dayHours == null ? "00:00:00.000" : clock(dayHours[0]));
            entry.put("closeTime", dayHours == null ? "00:00:00.000" : dayHours[1] == 1440 ? "23:59:59.999" : clock(dayHours[1]));
            hours.put(entry);
        }
        o.put("hours", hours);
        return o;
    }

    private static String clock(int minutes) {
        return String.format(Locale.US, "%02d:%02d:00.000", minutes / 60, minutes % 60);
    }

    private JSONObject categoryInfo(Map<String, String> query) throws HttpError, JSONException {
        String categories = query.get("category");
        if (categories == null) {
            throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Missing category");
        }
        JSONObject result = new JSONObject();
        for (String category : categories.split(",")) {
            JSONObject info = categoryInfo.optJSONObject(category);
            if (info != null) {
                result.put(category, info);
            }
        }
        return result;
    }

    private JSONArray products(StoreData store) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject product : store.products.values()) {
            JSONObject o = new JSONObject();
            o.put("objectId", objectId("Product", product.getLong("id")));
            o.put("name", product.getString("name"));
            o.put("primary", product.optBoolean("primary"));
            o.put("minutes", product.optInt("minutes", store.data.optInt("minutesPerGuest", 10)));
            if (product.has("productInfo")) {
                // The app reads productInfo as a string holding a JSON object.
                o.put("productInfo", product.getJSONObject("productInfo").toString());
            }
            result.put(o);
        }
        return result;
    }

    private JSONArray employees(StoreData store, Instant now) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject employee : store.employees.values()) {
            result.put(employeeJson(store, employee, now));
        }
        return result;
    }

    private JSONObject employeeJson(StoreData store, JSONObject employee, Instant now) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectId", objectId("Employee", employee.getLong("id")));
        o.put("firstName", employee.optString("firstName"));
        o.put("lastName", employee.optString("lastName"));
        o.put("active", true);
        o.put("deleted", false);
        o.put("checkedIn", employee.optBoolean("onShift"));
        o.put("productIds", employee.optJSONArray("productIds") != null ? employee.getJSONArray("productIds") : new JSONArray());
        if (store.data.optBoolean("appointmentBased")) {
            List<LocalDateTime> next = freeSlots(store, ZoneId.systemDefault(), now, Collections.emptyList(), employee.getLong("id"), 1);
            if (!next.isEmpty()) {
                o.put("nextAppointmentTime", DATE_TIME.format(next.get(0)));
            }
        }
        return o;
    }

    private JSONObject employeeWaitTimes(StoreData store, Instant now) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject employee : store.employees.values()) {
            long id = employee.getLong("id");
            result.put(Long.toString(id), employee.optBoolean("onShift") ? walkInWait(store, id, now) : -1);
        }
        return result;
    }

    private JSONObject storeWait(StoreData store, Instant now) throws JSONException {
        ZoneId zone = ZoneId.systemDefault();
        StoreState state = state(store, zone, now);
        JSONObject result = new JSONObject();
        result.put("wait", state.wait);
        result.put("stateFlag", state.stateFlag);
        result.put("minutesUntilClose", state.minutesUntilClose);
        if (state.nextAppointment != null) {
            result.put("appt", format(state.nextAppointment, zone));
        }
        return result;
    }

    private JSONArray availableTimes(StoreData store, Map<String, String> query, JSONArray productIds,
                                     Instant now) throws HttpError, JSONException {
        if (!store.data.optBoolean("appointmentBased")) {
            throw new HttpError(HttpURLConnection.HTTP_CONFLICT, "This location does not book appointments");
        }
        List<Long> products = productList(store, productIds);
        long employeeId = 0;
        String emp = query.get("emp");
        if (emp != null) {
            employeeId = Long.parseLong(emp);
            if (!store.employees.containsKey(employeeId)) {
                throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Unknown employee " + employeeId);
            }
        }
        JSONArray result = new JSONArray();
        for (LocalDateTime slot : freeSlots(store, ZoneId.systemDefault(), now, products, employeeId, MAX_TIMES)) {
            result.put(DATE_TIME.format(slot));
        }
        return result;
    }

    private List<Long> productList(StoreData store, JSONArray ids) throws HttpError, JSONException {
        List<Long> products = new ArrayList<>();
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.getLong(i);
                if (!store.products.containsKey(id)) {
                    throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Unknown service " + id);
                }
                products.add(id);
            }
        }
        return products;
    }

    // ---- opening hours and waits ----

    /** Opening intervals [start, end) from the day before the given date, joined when they touch. */
    private static List<LocalDateTime[]> openIntervals(StoreData store, LocalDate from, int days) {
        List<LocalDateTime[]> result = new ArrayList<>();
        for (int i = -1; i < days; i++) {
            LocalDate date = from.plusDays(i);
            int[] dayHours = store.hours[date.getDayOfWeek().getValue()];
            if (dayHours == null) {
                continue;
            }
            LocalDateTime start = date.atStartOfDay().plusMinutes(dayHours[0]);
            LocalDateTime end = date.atStartOfDay().plusMinutes(dayHours[1]);
            LocalDateTime[] last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && !last[1].isBefore(start)) {
                last[1] = end;
            } else {
                result.add(new LocalDateTime[] {start, end});
            }
        }
        return result;
    }

    private StoreState state(StoreData store, ZoneId zone, Instant now) {
        StoreState state = new StoreState();
        LocalDateTime time = LocalDateTime.ofInstant(now, zone);
        if (store.data.optBoolean("appointmentBased")) {
            // The wait is the time to the next free appointment.
            List<LocalDateTime> next = freeSlots(store, zone, now, Collections.emptyList(), 0, 1);
            state.minutesUntilClose = -1;
            if (next.isEmpty()) {
                state.wait = -1;
            } else {
                state.nextAppointment = next.get(0).atZone(zone).toInstant();
                state.wait = (int) Math.max(0, Duration.between(time, next.get(0)).toMinutes());
            }
            return state;
        }
        LocalDateTime[] current = null;
        LocalDateTime[] next = null;
        for (LocalDateTime[] interval : openIntervals(store, time.toLocalDate(), 8)) {
            if (!time.isBefore(interval[0]) && time.isBefore(interval[1])) {
                current = interval;
            } else if (next == null && interval[0].isAfter(time)) {
                next = interval;
            }
        }
        int queueWait = walkInWait(store, 0, now);
        if (current != null) {
            long untilClose = Duration.between(time, current[1]).toMinutes();
            long sinceOpen = Duration.between(current[0], time).toMinutes();
            state.minutesUntilClose = (int) Math.min(untilClose, 7 * 24 * 60);
            state.wait = queueWait;
            if (sinceOpen < store.data.optInt("minutesUnavailableAfterOpening")) {
                state.stateFlag = -13;
            } else if (untilClose <= store.data.optInt("minutesUnavailableBeforeClosing")) {
                state.stateFlag = -6;
            } else if (queueWait > untilClose) {
                state.stateFlag = -7;
            }
        } else {
            state.minutesUntilClose = -1;
            state.beforeOpenSameDay = next != null && next[0].toLocalDate().equals(time.toLocalDate());
            long untilOpen = state.beforeOpenSameDay ? Duration.between(time, next[0]).toMinutes() : Long.MAX_VALUE;
            state.checkInAllowedNow = untilOpen <= store.data.optInt("checkInBeforeOpenMinutes");
            state.wait = state.checkInAllowedNow ? (int) untilOpen + queueWait : -2;
        }
        return state;
    }

    /** Serving places: the employees on shift, else the store's own count. */
    private static int servers(StoreData store) {
        if (store.employees.isEmpty()) {
            return Math.max(1, store.data.optInt("servers", 1));
        }
        int onShift = 0;
        for (JSONObject employee : store.employees.values()) {
            if (employee.optBoolean("onShift")) {
                onShift++;
            }
        }
        return Math.max(1, onShift);
    }

    /** Minutes per guest in the shared line, or in one employee's line. */
    private static int perGuest(StoreData store, long employeeId) {
        int minutes = store.data.optInt("minutesPerGuest", 10);
        return employeeId > 0 ? minutes : (minutes + servers(store) - 1) / servers(store);
    }

    /** Wait for a guest joining the shared line (employee 0) or one employee's line now. */
    private int walkInWait(StoreData store, long employeeId, Instant now) {
        int wait = store.data.optInt("walkInsWaiting") * perGuest(store, 0);
        for (Invoice invoice : invoices.values()) {
            if (invoice.storeId == store.id && invoice.appointmentStart == null
                    && invoice.status < INVITED && invoice.employeeId == Math.max(0, employeeId)) {
                wait = Math.max(wait, remaining(invoice, now) + perGuest(store, employeeId));
            }
        }
        return wait;
    }

    private static int remaining(Invoice invoice, Instant now) {
        if (invoice.appointmentStart != null) {
            return (int) Math.max(0, Duration.between(now, invoice.appointmentStart).toMinutes());
        }
        return (int) Math.max(0, invoice.initialWait - Duration.between(invoice.created, now).toMinutes());
    }

    private int duration(StoreData store, List<Long> products) {
        int minutes = 0;
        for (long id : products) {
            minutes += store.products.get(id).optInt("minutes", 0);
        }
        return minutes > 0 ? minutes : store.data.optInt("appointmentMinutes", store.data.optInt("minutesPerGuest", 15));
    }

    private static boolean canDo(JSONObject employee, List<Long> products) {
        JSONArray ids = employee.optJSONArray("productIds");
        if (ids == null || ids.length() == 0) {
            return true;
        }
        for (long product : products) {
            boolean found = false;
            for (int i = 0; i < ids.length(); i++) {
                found |= ids.optLong(i) == product;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Free appointment starts of the first day (within a week) that has any, at most max. */
    private List<LocalDateTime> freeSlots(StoreData store, ZoneId zone, Instant now, List<Long> products,
                                          long employeeId, int max) {
        int length = duration(store, products);
        int step = store.data.optInt("appointmentMinutes", 15);
        LocalDateTime time = LocalDateTime.ofInstant(now, zone);
        List<LocalDateTime> result = new ArrayList<>();
        for (int day = 0; day < 7 && result.isEmpty(); day++) {
            LocalDate date = time.toLocalDate().plusDays(day);
            int[] dayHours = store.hours[date.getDayOfWeek().getValue()];
            if (dayHours == null) {
                continue;
            }
            for (int minuteOfDay = dayHours[0]; minuteOfDay + length <= dayHours[1] && result.size() < max; minuteOfDay += step) {
                LocalDateTime slot = date.atStartOfDay().plusMinutes(minuteOfDay);
                if (slot.isAfter(time) && slotFree(store, slot.atZone(zone).toInstant(), length, employeeId, products)) {
                    result.add(slot);
                }
            }
        }
        return result;
    }

    private boolean slotFree(StoreData store, Instant start, int minutes, long employeeId, List<Long> products) {
        Instant end = start.plus(Duration.ofMinutes(minutes));
        int capacity;
        if (store.employees.isEmpty()) {
            capacity = servers(store);
        } else {
            capacity = 0;
            for (JSONObject employee : store.employees.values()) {
                if (canDo(employee, products)) {
                    capacity++;
                }
            }
            if (employeeId > 0 && !canDo(store.employees.get(employeeId), products)) {
                return false;
            }
        }
        int overlapping = 0;
        for (Invoice invoice : invoices.values()) {
            if (invoice.storeId == store.id && invoice.appointmentStart != null && invoice.status < FINISHED
                    && invoice.appointmentStart.isBefore(end) && start.isBefore(invoice.appointmentEnd)) {
                overlapping++;
                if (employeeId > 0 && invoice.employeeId == employeeId) {
                    return false;
                }
            }
        }
        return overlapping < capacity;
    }

    private boolean isSlot(StoreData store, LocalDateTime slot, int minutes) {
        int[] dayHours = store.hours[slot.getDayOfWeek().getValue()];
        int minuteOfDay = slot.getHour() * 60 + slot.getMinute();
        return dayHours != null && slot.getSecond() == 0 && minuteOfDay >= dayHours[0] && minuteOfDay + minutes <= dayHours[1]
                && (minuteOfDay - dayHours[0]) % store.data.optInt("appointmentMinutes", 15) == 0;
    }

    // ---- invoices ----

    private JSONObject checkIn(StoreData store, JSONObject request, Instant now) throws HttpError, JSONException {
        if (store.data.optBoolean("checkInDisabled")) {
            throw new HttpError(HttpURLConnection.HTTP_CONFLICT, "Online check-in is not offered at this location");
        }
        checkForm(store, request);
        List<Long> products = productList(store, request.optJSONArray("products"));
        if (products.isEmpty() && !store.products.isEmpty()) {
            throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Please choose a service");
        }
        long employeeId = request.optLong("requestedEmployee", 0);
        JSONObject employee = null;
        if (employeeId > 0) {
            employee = store.employees.get(employeeId);
            if (employee == null) {
                throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Unknown employee " + employeeId);
            }
            if (!canDo(employee, products)) {
                throw new HttpError(HttpURLConnection.HTTP_CONFLICT, employee.optString("firstName") + " does not offer that service");
            }
        }

        Invoice invoice = new Invoice();
        invoice.storeId = store.id;
        invoice.created = now;
        invoice.employeeId = Math.max(0, employeeId);
        invoice.products = products;
        invoice.request = request;
        if (store.data.optBoolean("appointmentBased")) {
            ZoneId zone = ZoneId.systemDefault();
            String time = request.optString("appointmentTime", "");
            if (time.isEmpty()) {
                throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Please choose an appointment time");
            }
            LocalDateTime slot;
            try {
                slot = LocalDateTime.parse(time, DATE_TIME);
            } catch (DateTimeParseException e) {
                throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Bad appointment time " + time);
            }
            int minutes = duration(store, products);
            Instant start = slot.atZone(zone).toInstant();
            if (!start.isAfter(now) || !isSlot(store, slot, minutes)
                    || !slotFree(store, start, minutes, invoice.employeeId, products)) {
                throw new HttpError(HttpURLConnection.HTTP_CONFLICT, "That appointment time is no longer available");
            }
            invoice.appointmentStart = start;
            invoice.appointmentEnd = start.plus(Duration.ofMinutes(minutes));
            invoice.initialWait = remaining(invoice, now);
        } else {
            if (employee != null && !employee.optBoolean("onShift")) {
                throw new HttpError(HttpURLConnection.HTTP_CONFLICT, employee.optString("firstName") + " is not working now");
            }
            StoreState state = state(store, ZoneId.systemDefault(), now);
            if (state.wait < 0 || state.stateFlag != 0) {
                throw new HttpError(HttpURLConnection.HTTP_CONFLICT, "Check-in is not available at this location right now");
            }
            // Before opening, the time until the doors open comes first.
            int beforeOpen = state.wait - walkInWait(store, 0, now);
            invoice.initialWait = beforeOpen + walkInWait(store, invoice.employeeId, now);
        }
        invoice.id = nextInvoiceId++;
        invoices.put(invoice.id, invoice);
        return invoiceJson(invoice, now);
    }

    private static void checkForm(StoreData store, JSONObject request) throws HttpError, JSONException {
        List<String[]> required = new ArrayList<>();
        if (store.data.optBoolean("useCustomFields")) {
            JSONArray fields = store.data.getJSONArray("storeFormFields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                JSONObject attr = field.getJSONObject("formField");
                if (attr.optBoolean("required") && !"label".equals(attr.optString("type"))) {
                    required.add(new String[] {field.getString("name"), attr.optString("label", field.getString("name"))});
                }
            }
        } else {
            required.add(new String[] {"name", "Name"});
        }
        for (String[] field : required) {
            if (request.isNull(field[0]) || request.get(field[0]).toString().trim().isEmpty()) {
                throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Please fill in " + field[1]);
            }
        }
    }

    /** Moves an invoice on as time passes: invited or served when its wait is over, then finished. */
    private void advance(Invoice invoice, Instant now) {
        if (invoice.status >= FINISHED) {
            return;
        }
        StoreData store = stores.get(invoice.storeId);
        if (remaining(invoice, now) == 0 && invoice.status < INVITED) {
            Instant due = invoice.appointmentStart != null ? invoice.appointmentStart
                    : invoice.created.plus(Duration.ofMinutes(invoice.initialWait));
            if (!store.data.optBoolean("inviteEnabled")) {
                invoice.status = SERVING;
                invoice.started = due;
            } else if (invoice.status == NEARBY || invoice.status == CONFIRMED
                    || !store.data.optBoolean("requireArrivalConfirmationBeforeInvite")) {
                invoice.status = INVITED;
                invoice.started = invoice.arrived != null && invoice.arrived.isAfter(due) ? invoice.arrived : due;
            }
        }
        if ((invoice.status == INVITED || invoice.status == SERVING)
                && !now.isBefore(invoice.started.plus(Duration.ofMinutes(duration(store, invoice.products))))) {
            invoice.status = FINISHED;
        }
    }

    private JSONObject invoiceStatus(Invoice invoice, Instant now) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectId", objectId("Invoice", invoice.id));
        // -2 tells the app the guest has left the wait list.
        o.put("wait", invoice.status >= FINISHED ? -2 : remaining(invoice, now));
        o.put("status", invoice.status);
        o.put("canMessage", canMessage(invoice));
        o.put("position", position(invoice));
        return o;
    }

    private JSONObject invoiceJson(Invoice invoice, Instant now) throws JSONException {
        StoreData store = stores.get(invoice.storeId);
        JSONObject o = invoiceStatus(invoice, now);
        o.put("store", reference("Store", invoice.storeId));
        o.put("estimatedWaitMinutes", invoice.initialWait);
        o.put("products", new JSONArray(invoice.products));
        if (invoice.appointmentStart != null) {
            o.put("appointmentTime", format(invoice.appointmentStart, ZoneId.systemDefault()));
        }
        if (invoice.employeeId > 0) {
            o.put("requestedEmployee", employeeJson(store, store.employees.get(invoice.employeeId), now));
        }
        return o;
    }

    private static boolean canMessage(Invoice invoice) {
        JSONObject request = invoice.request;
        return !request.isNull("androidDeviceToken") && !request.optString("androidDeviceToken").isEmpty()
                || !request.isNull("phone") && !request.optString("phone").trim().isEmpty();
    }

    /** Place in line: 1 plus the open invoices of the same store ahead of this one. */
    private int position(Invoice invoice) {
        if (invoice.status >= INVITED) {
            return 0;
        }
        int ahead = 0;
        for (Invoice other : invoices.values()) {
            if (other != invoice && other.storeId == invoice.storeId && other.status < INVITED
                    && (invoice.appointmentStart == null
                        ? other.appointmentStart == null && other.id < invoice.id
                        : other.appointmentStart != null && other.appointmentStart.isBefore(invoice.appointmentStart))) {
                ahead++;
            }
        }
        return ahead + 1;
    }

    private JSONObject voidInvoice(Invoice invoice, Instant now) throws HttpError, JSONException {
        if (invoice.status >= FINISHED) {
            throw new HttpError(HttpURLConnection.HTTP_CONFLICT, "This visit is already complete");
        }
        invoices.remove(invoice.id);
        StoreData store = stores.get(invoice.storeId);
        if (invoice.appointmentStart == null && invoice.status < INVITED) {
            // Guests behind in the same line move up one place.
            int step = perGuest(store, invoice.employeeId);
            for (Invoice other : invoices.values()) {
                if (other.storeId == invoice.storeId && other.appointmentStart == null && other.id > invoice.id
                        && other.employeeId == invoice.employeeId && other.status < INVITED) {
                    other.initialWait = Math.max(0, other.initialWait - step);
                }
            }
        }
        JSONObject o = invoiceJson(invoice, now);
        o.put("status", VOIDED);
        o.put("wait", -2);
        return o;
    }

    private JSONObject nearby(Invoice invoice, Instant now) throws HttpError, JSONException {
        StoreData store = stores.get(invoice.storeId);
        if (!store.data.optBoolean("inviteEnabled")) {
            throw new HttpError(HttpURLConnection.HTTP_CONFLICT, "Arrival is not tracked at this location");
        }
        if (invoice.status == WAITING) {
            invoice.status = store.data.optBoolean("requireArrivalConfirmationBeforeInvite") ? CONFIRMED : NEARBY;
            invoice.arrived = now;
            advance(invoice, now);
        }
        return invoiceStatus(invoice, now);
    }

    // ---- customer alerts and app usage ----

    private JSONObject createAlert(JSONObject request) throws HttpError, JSONException {
        long storeId = request.getJSONObject("store").getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
        if (!stores.containsKey(storeId)) {
            throw new HttpError(HttpURLConnection.HTTP_NOT_FOUND, "Store not found");
        }
        String name = request.getString("namePlain");
        if (name.trim().isEmpty()) {
            throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Missing namePlain");
        }
        JSONObject alert = new JSONObject();
        long id = nextAlertId++;
        alert.put("objectId", objectId("CustomerAlert", id));
        alert.put("name", name);
        alert.put("store", reference("Store", storeId));
        alert.put("alertMask", 0);
        alert.put("alertThresholdMinutes", 0);
        updateAlert(alert, request);
        alerts.put(id, alert);
        return alert;
    }

    private static void updateAlert(JSONObject alert, JSONObject request) throws HttpError, JSONException {
        for (String key : new String[] {"alertMask", "alertThresholdMinutes"}) {
            if (request.has(key)) {
                int value = request.getInt(key);
                if (value < 0) {
                    throw new HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "Bad " + key);
                }
                alert.put(key, value);
            }
        }
    }

    private JSONObject recordUsage(Map<String, String> query) throws JSONException {
        String category = query.getOrDefault("category", "");
        int count = appUsage.getOrDefault(category, 0) + 1;
        appUsage.put(category, count);
        JSONObject o = new JSONObject();
        o.put("category", category);
        o.put("count", count);
        return o;
    }

    // ---- helpers ----

    private static JSONObject objectId(String entity, long id) throws JSONException {
        JSONObject snapshot = new JSONObject();
        snapshot.put("id", id);
        JSONObject objectId = new JSONObject();
        objectId.put("entityName", entity);
        objectId.put("idSnapshot", snapshot);
        return objectId;
    }

    /** A reference to another object, as the app sends one: {"objectId": {...}}. */
    private static JSONObject reference(String entity, long id) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("objectId", objectId(entity, id));
        return o;
    }

    private static String format(Instant instant, ZoneId zone) {
        return DATE_TIME.format(LocalDateTime.ofInstant(instant, zone));
    }

    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class StoreState {
        int wait;
        int stateFlag;
        int minutesUntilClose;
        boolean beforeOpenSameDay;
        boolean checkInAllowedNow;
        Instant nextAppointment;
    }

    static final class Invoice {
        long id;
        long storeId;
        long employeeId;
        Instant created;
        int initialWait;
        int status = WAITING;
        Instant appointmentStart;
        Instant appointmentEnd;
        Instant arrived;
        Instant started;
        List<Long> products;
        JSONObject request;
    }

    /** One store of the data file, with its hours (minutes from midnight, Monday = 1) by day. */
    static final class StoreData {
        final long id;
        final JSONObject data;
        final int[][] hours = new int[8][];
        final Map<Long, JSONObject> products = new LinkedHashMap<>();
        final Map<Long, JSONObject> employees = new LinkedHashMap<>();

        StoreData(JSONObject data) throws JSONException {
            this.data = data;
            id = data.getLong("id");
            JSONObject days = data.getJSONObject("hours");
            for (int i = 0; i < DAYS.length; i++) {
                JSONArray times = days.optJSONArray(DAYS[i]);
                if (times != null) {
                    int open = minutes(times.getString(0));
                    int close = minutes(times.getString(1));
                    if (close <= open) {
                        throw new JSONException("Store " + id + ": " + DAYS[i] + " closes before it opens");
                    }
                    hours[i + 1] = new int[] {open, close};
                }
            }
            JSONArray list = data.optJSONArray("products");
            for (int i = 0; list != null && i < list.length(); i++) {
                products.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
            }
            list = data.optJSONArray("employees");
            for (int i = 0; list != null && i < list.length(); i++) {
                employees.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
            }
        }

        private static int minutes(String time) {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        }

        boolean offersAny(List<String> services) {
            JSONArray types = data.optJSONArray("visitTypes");
            for (int i = 0; types != null && i < types.length(); i++) {
                for (String service : services) {
                    if (service.equalsIgnoreCase(types.optString(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
