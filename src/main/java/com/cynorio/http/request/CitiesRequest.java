/*
 * Loads the list of cities from the config server as a City array, posting a sticky
 * pending-response event that is true before the request and false once it completes.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.City;
import com.cynorio.socket.SocketEvents;

public class CitiesRequest extends HttpRequest<City[]> {

    public CitiesRequest(App app) {
        super(app, City[].class);
    }

    @Override
    public String getUrl() {
        // The city list needs no company or location.
        return String.format("%s/city/", app.getPreferences().getConfigServerUrl());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(true));
    }

    @Override
    protected void onPostExecute(RequestResult<City[]> cityRequestResult) {
        // The false event is posted only after the base class has handled the result, so the busy
        // state clears last.
        super.onPostExecute(cityRequestResult);
        app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(false));
    }
}
