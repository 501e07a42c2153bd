package com.talratia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.AppDriver;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;

import app.common.ServerResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ServerClient: the URLs it builds, and replies from the server stand-in, good and bad. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    @Test
    public void urls() {
        // defaultBaseUrl is static, so it is cleared first to keep a value left by another test
        // from winning.
        ServerClient.defaultBaseUrl = null;
        ServerClient client = new ServerClient("http://h.example/rest");
        Map<String, Object> params = new LinkedHashMap<>();
        // A null value drops its parameter; a space becomes %20 and a comma stays as it is.
        params.put("skipped", null);
        params.put("store", 101L);
        params.put("name", "Ana Silva");
        params.put("ids", "1,2");
        assertEquals("http://h.example/rest/invoice/7/nearby/public?store=101&name=Ana%20Silva&ids=1,2",
                client.buildNearbyInvoiceUrl(7, params));
        assertEquals("http://h.example/rest/invoice/7/nearby/public",
                client.buildNearbyInvoiceUrl(7, Collections.emptyMap()));
        // A set default base URL wins over the one given.
        ServerClient.defaultBaseUrl = "http://127.0.0.1:9";
        assertEquals("http://127.0.0.1:9/invoice/8/nearby/public",
                new ServerClient("http://h.example/rest").buildNearbyInvoiceUrl(8, Collections.emptyMap()));
    }

    @Test
    public void storesAndErrorReplies() throws Exception {
        AppDriver.startServer();
        // The URL given here goes unused; the request goes to AppDriver.baseUrl().
        ServerClient client = new ServerClient("http://unused.example");
        BlockingQueue<ServerResult<?, ?>> replies = new LinkedBlockingQueue<>();
        // Coordinates go out with six decimals, and the last argument comes back as the reply's
        // metadata.
        HttpGet get = client.getStores(new LatLng(43.6532, -79.3832), 0, "lifelabs", "Urine Test", replies::add, "tag");
        assertEquals(AppDriver.baseUrl() + "/store/public?lat=43.653200&lng=-79.383200&tzoffset=0"
                + "&category=lifelabs&services=Urine%20Test", get.getURI().toString());
        // The reply comes on another thread; poll waits up to 20 seconds and gives null on
        // timeout.
        ServerResult<?, ?> reply = replies.poll(20, TimeUnit.SECONDS);
        assertNull(reply.getError());
        assertEquals("tag", reply.getMetadata());
        List<Long> ids = new ArrayList<>();
        for (Store store : new StoreParser().parseStores((JSONArray) reply.getValue())) {
            ids.add(store.getStoreId());
        }
        assertEquals(List.of(101L, 102L, 104L), ids); // stores offering the service, nearest first

        client.getWaitInvoice(424242L, Collections.emptyMap(), replies::add);
        reply = replies.poll(20, TimeUnit.SECONDS);
        // An error reply carries the parsed message and status, and keeps the invoice id as
        // metadata.
        assertTrue(String.valueOf(reply.getError()), reply.getError() instanceof ServerException);
        assertEquals(404, ((ServerException) reply.getError()).getStatusCode());
        assertEquals("Not found", reply.getError().getMessage());
        assertEquals(424242L, reply.getMetadata());
        assertNull(reply.getValue());
    }
}
