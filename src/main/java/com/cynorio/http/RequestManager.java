package com.cynorio.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cynorio.http.request.HttpRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs requests, and keeps each result for the request's getCacheTime() ms: an equal request
 * (equals/hashCode) within that time gets the kept result instead of a new call.
 */
public class RequestManager {

    /**
     * Keyed by request equality, that is class plus URL. Access goes only through the synchronized
     * put and get.
     */
    private final Map<HttpRequest<?>, Entry> cache = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Call on the main thread. A kept result reaches the request's onResponse on a later turn of
     * the main loop, as a fresh one would.
     */
    public <T> void execute(final HttpRequest<T> request) {
        if (request.getCacheTime() > 0) {
            final T cached = get(request);
            if (cached != null) {
                // Posted rather than called directly, so code after execute runs before onResponse
                // whether the result is kept or fresh.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.onResponse(cached);
                    }
                });
                return;
            }
            // Only caching requests report their result back; the others never reach put.
            request.setRequestManager(this);
        }
        // THREAD_POOL_EXECUTOR lets requests run side by side instead of one after another.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by the request with its result; null results are not kept.
     */
    public synchronized void put(HttpRequest<?> request, Object result) {
        long now = SystemClock.elapsedRealtime();
        // Expired entries are removed only here, on each put.
        for (Iterator<Entry> it = cache.values().iterator(); it.hasNext(); ) {
            if (it.next().expires <= now) {
                it.remove();
            }
        }
        if (result != null && request.getCacheTime() > 0) {
            cache.put(request, new Entry(result, now + request.getCacheTime()));
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(HttpRequest<T> request) {
        Entry entry = cache.get(request);
        // An expired entry is ignored here and left for the next put to remove.
        if (entry == null || entry.expires <= SystemClock.elapsedRealtime()) {
            return null;
        }
        return (T) entry.result;
    }

    private static class Entry {
        final Object result;
        final long expires;

        Entry(Object result, long expires) {
            this.result = result;
            this.expires = expires;
        }
    }
}
