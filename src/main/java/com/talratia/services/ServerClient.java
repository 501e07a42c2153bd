/*
 * Builds and sends HTTP requests to the server's public endpoints and parses the JSON replies.
 * Each endpoint method formats a URL under baseUrl, attaches a JSON body where needed, and hands
 * the request to executeAsync. That starts a new thread, which calls sendRequest and passes a
 * ServerResult to the callback on that same thread. sendRequest is synchronized, so one client
 * sends one request at a time, and all of them share one HttpContext. On the async path, failures
 * come back inside the result, with the stack of the thread that issued the request.
 */
package com.talratia.services;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.common.ServerCallback;
import app.common.ServerResult;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerClient {
    /**
     * When set, this overrides the base URL given to any client constructed afterwards.
     */
    public static String defaultBaseUrl;

    public static JsonParser<JSONObject> JSON_OBJECT_PARSER = JSONObject::new;
    public static JsonParser<JSONArray> JSON_ARRAY_PARSER = JSONArray::new;
    /**
     * Read once at class load; it turns on verbose logging of URLs, request bodies and responses.
     */
    public static boolean DEBUG = Log.isLoggable("ServerService", Log.VERBOSE);
    public final String baseUrl;
    private HttpContext httpContext;

    public ServerClient(String baseUrl) {
        this.httpContext = new BasicHttpContext();
        // A non-null defaultBaseUrl wins even over an explicit argument, so new ServerClient("")
        // takes defaultBaseUrl when one is set.
        this.baseUrl = defaultBaseUrl != null? defaultBaseUrl : baseUrl;
    }

    private StringEntity buildJsonEntity(final String body, final String contentType) {
        try {
            StringEntity result = new StringEntity(body, "UTF-8");
            result.setContentType(new BasicHeader("Content-Type", contentType));
            return result;
        } catch (UnsupportedCharsetException e) {
            Log.wtf("ServerService", e);
            // UTF-8 is required on every Java platform, so this path is treated as a broken VM
            // rather than as a recoverable error.
            throw new Error("Non-compliant VM: missing UTF-8");
        }
    }

    private String buildUrl(String path, Map<String, Object> params, Object... pathParams) {
        String url = formatPath(path, pathParams);
        // An empty map returns the path alone, without a trailing '?'.
        if (params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append('?');
        Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
        // null values are skipped
        boolean first = true;
        while (iter.hasNext()) {
            final Map.Entry<String, Object> e = iter.next();
            // Only entries with non-null values are written, and '&' goes before every written
            // entry but the first, so a skipped entry leaves no stray separator.
            if (e.getValue() != null)  {
                if (!first) {
                    sb.append('&');
                }
                appendParam(sb, e);
                first = false;
            }
        }
        return sb.toString();
    }

    private void appendParam(StringBuilder sb, Map.Entry<String, Object> param) {
        sb.append(param.getKey());
        sb.append('=');
        // Commas are left unencoded so list values stay comma-separated, e.g. "a b,c" becomes
        // "a%20b,c".
        sb.append(Uri.encode(param.getValue().toString(), ","));
    }

    private <T extends HttpRequestBase, J, V> T executeAsync(
            final T request, final ServerCallback<J, V> callback, final V value,
            final JsonParser<J> parser) {
        runAsync(() -> runRequest(request, parser), callback, value);
        return request;
    }

    private <T, V> void runAsync(final Callable<T> callable, final ServerCallback<T, V> callback,
                                 final V value) {
        // Created on the caller's thread so its stack trace records where the request was issued;
        // callSafely attaches it to a failed result.
        final Throwable t = new Throwable();
        // Each request gets its own thread, and the callback runs on that thread, not on the main
        // thread.
        new Thread(() -> deliverResult(callback, callable, t, value)).start();
    }

    private String formatPath(String path, Object... params) {
        // String arguments are URL-encoded in place in the caller's array before formatting; other
        // types, such as ids, are formatted as given.
        for (int i = params.length-1; i >= 0; i--) {
            Object param = params[i];
            if (param instanceof String) {
                params[i] = Uri.encode((String)param, ",");
            }
        }
        // Locale.US keeps ASCII digits and a '.' decimal point, e.g. a latitude of 40.5 under %f
        // becomes 40.500000.
        return baseUrl + String.format(Locale.US, path, params);
    }

    private <J> J runRequest(HttpRequestBase request, JsonParser<J> parser) {
        return sendRequest(request, parser);
    }

    private void deliverResult(ServerCallback callback, Callable callable, Throwable t, Object value) {
        ServerResult result = callSafely(callable, t, value);
        callback.onResult(result);
    }

    public HttpPost postNearbyInvoice(long invoiceId, Map<String, Object> params,
                                      ServerCallback<JSONObject, Long> callback) {
        HttpPost post = new HttpPost(buildNearbyInvoiceUrl(invoiceId, params));
        // No extra value is passed, so the callback's result carries null as its value.
        return executeAsync(post, callback, null, JSON_OBJECT_PARSER);
    }

    public String buildNearbyInvoiceUrl(long invoiceId, Map<String, Object> params) {
        return buildUrl( "/invoice/%d/nearby/public", params, invoiceId);
    }

    public PatchRequest patchCustomerAlert(long customerId, JSONObject alert,
                                           ServerCallback<JSONObject, Long> callback) {
        PatchRequest patch = new PatchRequest(formatPath("/customer/%d/alert/public", customerId));
        patch.setEntity(buildJsonEntity(alert.toString(), "application/json"));
        return executeAsync(patch, callback, null, JSON_OBJECT_PARSER);
    }

    public HttpPost recordAppUsage(String category) {
        HttpPost post = new HttpPost(formatPath("/appusage/inc/public?category=%s", category));
        // No parser is given, so the response body is read but not parsed, and the callback
        // ignores the result.
        return executeAsync(post, callback -> {
        }, null, null);
    }

    public HttpPost postAvailableTimes(long storeId, long employeeId, List<Long> serviceIds,
                                       ServerCallback<JSONArray, Object> callback) {
        // The emp param is only sent for a positive employee id.
        Map<String, Object> params = employeeId > 0 ? Collections.singletonMap("emp", employeeId) :
                Collections.emptyMap();
        HttpPost post = new HttpPost(buildUrl("/store/%d/availabletimes/public",
                params, storeId));
        // List.toString renders the Long ids as a JSON array, e.g. [3, 7].
        post.setEntity(buildJsonEntity(serviceIds.toString(), "application/json"));
        return executeAsync(post, callback, null, JSON_ARRAY_PARSER);
    }

    public HttpGet getVoidInvoice(long invoiceId, Map<String, Object> params,
                                  ServerCallback<JSONObject, Long> callback) {
        HttpGet get = new HttpGet(buildUrl("/invoice/%d/void/public",
                params, invoiceId));
        // The invoice id is handed back with the result, so the callback can tell which invoice
        // the reply belongs to.
        return executeAsync(get, callback, invoiceId, JSON_OBJECT_PARSER);
    }

    public HttpPut putInvoice(long storeId, JSONObject invoice, ServerCallback<JSONObject, Long> callback) {
        HttpPut put = new HttpPut(formatPath("/invoice/public?store=%d", storeId));
        put.setEntity(buildJsonEntity(invoice.toString(), "application/json"));
        return executeAsync(put, callback, storeId, JSON_OBJECT_PARSER);
    }

    public HttpPost postCustomerAlert(JSONObject alert, ServerCallback<JSONObject, Long> callback) {
        HttpPost post = new HttpPost(formatPath("/customer/alert/public"));
        post.setEntity(buildJsonEntity(alert.toString(), "application/json"));
        return executeAsync(post, callback, null, JSON_OBJECT_PARSER);
    }

    public HttpGet getWaitInvoice(long invoiceId, Map<String, Object> params,
                                  ServerCallback<JSONObject, Long> callback) {
        HttpGet get = new HttpGet(buildUrl( "/invoice/%d/wait/public", params, invoiceId));
        return executeAsync(get, callback, invoiceId, JSON_OBJECT_PARSER);
    }

    public HttpGet getEmployees(long storeId, ServerCallback<JSONArray, Long> callback) {
        HttpGet get = new HttpGet(formatPath("/emp/public?store=%d", storeId));
        return executeAsync(get, callback, storeId, JSON_ARRAY_PARSER);
    }

    public HttpGet getEmployeeWaitTimes(long storeId, ServerCallback<JSONObject, Long> callback) {
        HttpGet get = new HttpGet(formatPath("/store/%d/employeeWaitTimes/public", storeId));
        return executeAsync(get, callback, storeId, JSON_OBJECT_PARSER);
    }

    protected <T, V> ServerResult<T, V> callSafely(
            Callable<T> callable, Throwable stack, V value) {
        try {
            // The value is carried in both success and failure results.
            return new ServerResult<>(callable.call(), value);
        } catch (Exception ex) {
            // The stack comes from the issuing thread, not the worker, whose own trace would only
            // show the thread start.
            return new ServerResult<>(ex, Arrays.asList(stack.getStackTrace()), value);
        }
    }

    /**
     * Synchronized, so requests on this client run one after another and share httpContext without
     * overlap. A new DefaultHttpClient is made for each call and shut down afterwards.
     */
    protected synchronized <JSON> JSON sendRequest(
            HttpRequestBase request, JsonParser<JSON> parser) {
        try {
            DefaultHttpClient httpClient = null;
            HttpEntity entity = null;
            JSON result = null;
            try {
                httpClient = new DefaultHttpClient();
                if (DEBUG) {
                    Log.v("ServerService", "Fetching " + request.getURI());
                    if (request instanceof HttpEntityEnclosingRequest) {
                        HttpEntity requestEntity = ((HttpEntityEnclosingRequest)request).getEntity();
                        if (requestEntity != null) {
                            Log.v("ServerService",
                                    "Request entity: " + EntityUtils.toString(requestEntity));
                        }
                    }
                }
                HttpResponse response = httpClient.execute(request, httpContext);

                entity = response.getEntity();
                String jsonStr = EntityUtils.toString(entity);
                if (DEBUG) {
                    Log.v("ServerService", "Received " + jsonStr);
                }
                // A body ending in ')' is taken as a server error message, e.g. "Not found (404)",
                // and is thrown as a ServerException instead of being parsed.
                if (jsonStr.charAt(jsonStr.length()-1) == ')') {
                    throw ServerException.parse(jsonStr);
                }
                // A null parser leaves the result null, as recordAppUsage relies on.
                if (parser != null) {
                    result = parser.parse(jsonStr);
                }
            } finally {
                // Runs whether or not the request succeeded, releasing the response body and
                // closing the client's connections.
                if (entity != null) {
                    entity.consumeContent();
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return result;
        } catch (Throwable t) {
            // Checked exceptions such as ServerException or IOException are rethrown unchanged
            // without being declared. rethrowUnchecked never returns; the throw only satisfies the
            // compiler.
            throw rethrowUnchecked(t);
        }
    }

    public <T> HttpGet getStores(LatLng loc, int tzOffset, String category, String service,
                                 ServerCallback<JSONArray, T> callback, T ifAny) {
        if (service == null) {
            // A null service becomes an empty services value instead of the text "null".
            service = "";
        }
        HttpGet get = new HttpGet(formatPath("/store/public?lat=%f&lng=%f&tzoffset=%d&category=%s&services=%s",
                    loc.latitude, loc.longitude, tzOffset, category, service));
        return executeAsync(get, callback, ifAny, JSON_ARRAY_PARSER);
    }

    public <T> HttpGet getStoreInfo(List<String> categories, ServerCallback<JSONObject, T> callback,
                                    T ifAny) {
        // The categories go into the category param as one comma-joined value.
        HttpGet get = new HttpGet(formatPath("/store/info/public?category=%s",
                TextUtils.join(",", categories)));
        return executeAsync(get, callback, ifAny, JSON_OBJECT_PARSER);
    }

    public HttpPost postCustomerAlertById(long customerId, JSONObject alert,
                                          ServerCallback<JSONObject, Long> callback) {
        HttpPost post = new HttpPost(formatPath("/customer/%d/alert/public", customerId));
        post.setEntity(buildJsonEntity(alert.toString(), "application/json"));
        return executeAsync(post, callback, null, JSON_OBJECT_PARSER);
    }

    public HttpGet getProducts(long storeId, ServerCallback<JSONArray, Long> callback) {
        HttpGet get = new HttpGet(formatPath("/product/public?store=%d", storeId));
        return executeAsync(get, callback, storeId, JSON_ARRAY_PARSER);
    }

    public HttpGet getWait(long storeId, ServerCallback<JSONObject, Long> callback) {
        HttpGet get = new HttpGet(formatPath("/wait/%d/public", storeId));
        return executeAsync(get, callback, storeId, JSON_OBJECT_PARSER);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is.
        throw (T) thrown;
    }

    /**
     * Parses a response body; the JSONObject and JSONArray constructors serve as the two shared
     * instances.
     */
    interface JsonParser<JSON> {
        JSON parse(String jsonStr) throws JSONException;
    }
}
