package com.cynorio.http.request;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cynorio.App;
import com.cynorio.http.HttpClient;
import com.cynorio.http.RequestManager;
import com.google.gson.Gson;

/**
 * A GET request run as an AsyncTask: request() in the background, then onResponse or onException
 * on the main thread, each passed on to the listener. Two requests are equal if they are of one
 * class and have one URL.
 */
public abstract class HttpRequest<T> extends AsyncTask<Void, Void, HttpRequest.RequestResult<T>> {

    private static final String TAG = HttpRequest.class.getSimpleName();

    protected final App app;
    protected final HttpClient client = new HttpClient();
    private final Class<T> resultClass;
    private volatile OnResponseListener<T> listener;
    private RequestManager requestManager;

    /**
     * For requests whose JSON body is parsed into resultClass by the default request().
     */
    public HttpRequest(App app, Class<T> resultClass) {
        this.app = app;
        this.resultClass = resultClass;
    }

    /**
     * For requests that override request().
     */
    public HttpRequest(App app) {
        this(app, null);
    }

    /**
     * Null or empty when the request cannot be built; request() then returns null.
     */
    public abstract String getUrl();

    /**
     * Runs on a background thread. An empty body gives null, and null results are never kept.
     */
    public T request() throws Exception {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String body = client.get(url);
        // resultClass is null with the one-argument constructor, so subclasses built that way must
        // override request().
        return body == null ? null : new Gson().fromJson(body, resultClass);
    }

    /**
     * Milliseconds that RequestManager keeps the result; 0 keeps nothing.
     */
    public int getCacheTime() {
        return 0;
    }

    /**
     * Null detaches the listener.
     */
    public void setOnResponseListener(OnResponseListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Set by RequestManager, which keeps the result.
     */
    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * RequestManager also calls this with a kept result, and then the task never runs.
     */
    public void onResponse(T response) {
        OnResponseListener<T> l = listener;
        if (l != null) {
            l.onResponse(response);
        }
    }

    public void onException(Exception e) {
        // The failure is logged even when no listener is attached.
        Log.w(TAG, getClass().getSimpleName() + " failed: " + e);
        OnResponseListener<T> l = listener;
        if (l != null) {
            l.onException(e);
        }
    }

    @Override
    protected RequestResult<T> doInBackground(Void... params) {
        try {
            // Any exception, including a JSON error from Gson, becomes a result, so it reaches
            // onException on the main thread instead of being lost in the background.
            return new RequestResult<>(request(), null);
        } catch (Exception e) {
            return new RequestResult<>(null, e);
        }
    }

    @Override
    protected void onPostExecute(RequestResult<T> result) {
        // Failures are never kept, so the next equal request tries again.
        if (result.exception != null) {
            onException(result.exception);
        } else {
            // The result is stored before the listener runs, so an equal request made inside
            // onResponse already gets it.
            if (requestManager != null) {
                requestManager.put(this, result.response);
            }
            onResponse(result.response);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // getUrl must return one value for the request's whole life, because the manager stores
        // the request as a map key.
        return TextUtils.equals(getUrl(), ((HttpRequest<?>) o).getUrl());
    }

    @Override
    public int hashCode() {
        String url = getUrl();
        // A null URL hashes to 0, and two unbuildable requests of one class are equal.
        return url == null ? 0 : url.hashCode();
    }

    public interface OnResponseListener<T> {
        void onResponse(T response);

        void onException(Exception e);
    }

    /**
     * The response or the exception of one run.
     */
    public static class RequestResult<T> {
        final T response;
        final Exception exception;

        RequestResult(T response, Exception exception) {
            this.response = response;
            this.exception = exception;
        }
    }
}
