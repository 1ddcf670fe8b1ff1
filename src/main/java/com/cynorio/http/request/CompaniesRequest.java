/*
 * Requests a batch of companies either near a location or within a city, depending on which
 * constructor built it. The call is wrapped in sticky pending-response events, true before and
 * false after.
 */
package com.cynorio.http.request;

import android.location.Location;

import com.cynorio.App;
import com.cynorio.json.CompaniesBatch;
import com.cynorio.socket.SocketEvents;

import java.util.Locale;

public class CompaniesRequest extends HttpRequest<CompaniesBatch> {

    /**
     * Set only by the city constructor; it stays 0 when the location constructor is used.
     */
    private long cityId;
    private Location location;

    public CompaniesRequest(App app, long cityId) {
        super(app, CompaniesBatch.class);
        this.cityId = cityId;
    }

    public CompaniesRequest(App app, Location location) {
        super(app, CompaniesBatch.class);
        this.location = location;
    }

    @Override
    public String getUrl() {
        // A location takes priority over the city id. Locale.US keeps a decimal point in lat and
        // lng, for example 55.75 rather than 55,75.
        return location != null ?
                String.format(Locale.US, "%s/company/?lat=%f&lng=%f", app.getPreferences().getConfigServerUrl(),
                        location.getLatitude(), location.getLongitude()) :
                String.format(Locale.US, "%s/company/?city=%d", app.getPreferences().getConfigServerUrl(), cityId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(true));
    }

    @Override
    protected void onPostExecute(RequestResult<CompaniesBatch> companiesBatchRequestResult) {
        super.onPostExecute(companiesBatchRequestResult);
        app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(false));
    }
}
