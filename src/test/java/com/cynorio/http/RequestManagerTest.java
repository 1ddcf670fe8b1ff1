/*
 * Checks three things over the app's RequestManager. A finished result is reused for an equal
 * request until its cache time passes. Null results, exceptions and a cache time of zero are not
 * reused. The config, cities and driver-info requests build their URLs from the stored settings.
 * Both tests go through run, which attaches a listener that appends to results, executes the
 * request and waits for the first entry. probe wraps run with a request whose body counts calls,
 * so a cache hit shows up as an unchanged count.
 */
package com.cynorio.http;

import android.os.Looper;

import com.cynorio.App;
import com.cynorio.Preferences;
import com.cynorio.http.request.*;
import com.cynorio.json.*;
import com.cynorio.socket.SocketEvents;

import java.io.IOException;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.cynorio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** RequestManager's cache, HttpRequest's result handling over the real client, the requests' URLs. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Preferences prefs = app.getPreferences();
    /**
     * Counts how many times a probe's request body actually ran; a cached reply leaves it
     * unchanged.
     */
    private final AtomicInteger calls = new AtomicInteger();
    /**
     * Filled by run's listener; a null response goes in as the text "null", so assertions compare
     * it with a string.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Expects results to be empty on entry, since it returns whichever entry comes first.
     */
    private <T> Object run(HttpRequest<T> request) {
        request.setOnResponseListener(new HttpRequest.OnResponseListener<T>() {
            public void onResponse(T response) {
                results.add(response == null ? "null" : response);
            }

            public void onException(Exception e) {
                results.add(e);
            }
        });
        app.getRequestManager().execute(request);
        // The response may arrive after execute returns, so the call waits until the listener has
        // added something.
        waitUntil(() -> results.size() > 0);
        return results.remove(0);
    }

    /**
     * Two probes with the same url count as the same request for the cache, even when their result
     * values differ.
     */
    private Object probe(String url, String result, int cacheTime) {
        return run(new HttpRequest<String>(app) {
            public String getUrl() {
                return url;
            }

            public String request() throws Exception {
                calls.incrementAndGet();
                // The text "fail" makes the body throw, so the listener's onException receives the
                // IOException.
                if ("fail".equals(result)) throw new IOException();
                return result;
            }

            // Milliseconds on the main looper clock: the first test expires a 1000 entry by idling
            // that looper for 1001 ms.
            public int getCacheTime() {
                return cacheTime;
            }
        });
    }

    @Test
    public void equalRequestsGetTheKeptResultUntilItExpires() {
        assertEquals("A", probe("a", "A", 1000));
        assertEquals("A", probe("a", "B", 1000));
        assertEquals(1, calls.get());
        assertEquals("B", probe("b", "B", 1000));
        for (int i = 0; i < 2; i++) {
            assertEquals("null", probe("c", null, 1000));
            assertTrue(probe("d", "fail", 1000) instanceof IOException);
            probe("e", "E", 0);
        }
        // Count trace: a runs once and its second call is served from the cache (1), and b runs
        // (2). Each of the two loop passes then runs c, d and e again (2 + 6 = 8), so null
        // results, failures and a cache time of 0 are not kept.
        assertEquals(8, calls.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // Once the looper clock passes 1000 ms the entry for a is gone, so the new body runs and
        // its value is returned.
        assertEquals("C", probe("a", "C", 1000));
    }

    @Test
    public void configIsStoredBeforeItsListenerPendingDropsAfterAndUrlsFollowTheSettings() throws Exception {
        Map<String, String> bodies = new HashMap<>();
        httpServer(app, bodies);
        // The config path carries the stored company id 7.
        bodies.put("/api/v1/company/7/config/app/android/", "{\"server\":\"h\",\"port\":7777,\"web_server\":\"http://w\"}");
        Company company = new Company();
        company.id = 7;
        prefs.setCompany(company);
        List<Boolean> seen = new ArrayList<>();
        // The subclass reads the pending flag from inside onResponse, after the superclass has
        // handled the response.
        AppConfigRequest request = new AppConfigRequest(app) {
            public void onResponse(AppConfig response) {
                super.onResponse(response);
                seen.add(app.getEventBus().getStickyEvent(SocketEvents.PendingResponseEvent.class).pending);
            }
        };
        assertEquals("h", ((AppConfig) run(request)).server);
        // Pending is still true while the listener runs and false once the call has returned.
        assertEquals(Arrays.asList(true), seen);
        assertFalse(app.getEventBus().getStickyEvent(SocketEvents.PendingResponseEvent.class).pending);
        assertEquals("h", prefs.getPrimaryServerAddress());
        assertEquals("http://w", prefs.getWebServer());

        bodies.clear();
        // Only the cities path is now served, with an empty body, so the config request fails with
        // an IOException.
        bodies.put("/api/v1/city/", "");
        assertTrue(run(new AppConfigRequest(app)) instanceof IOException);
        prefs.setCompany(null);
        // With no company the config request yields null, and an empty cities body also yields
        // null.
        assertEquals("null", run(new AppConfigRequest(app)));
        assertEquals("null", run(new CitiesRequest(app)));
        // Neither the failure nor the null results overwrote the stored server address.
        assertEquals("h", prefs.getPrimaryServerAddress());
        assertNull(new DriverInfoRequest(app).getUrl());
        prefs.setLogin("iv an");
        // The driver URL joins the stored web server with the login, whose space is
        // percent-encoded; without a login or a web server the URL is null.
        assertEquals("http://w/api/v1/driver/iv%20an/info/", new DriverInfoRequest(app).getUrl());
        prefs.setWebServer(null);
        assertNull(new DriverInfoRequest(app).getUrl());
    }
}
