/*
 * Fetches the Android app configuration for the company saved in preferences and stores the
 * returned primary server address, port and web server back into preferences. A sticky
 * pending-response event is posted around the request, true before it runs and false after it
 * finishes, so subscribers can track the busy state.
 */
package com.cynorio.http.request;

import com.cynorio.App;
import com.cynorio.json.AppConfig;
import com.cynorio.json.Company;
import com.cynorio.socket.SocketEvents;

import java.util.Locale;

public class AppConfigRequest extends HttpRequest<AppConfig> {

    public AppConfigRequest(App app) {
        super(app, AppConfig.class);
    }

    @Override
    public String getUrl() {
        // With no saved company there is no id to put in the path, so the URL is null.
        Company company = app.getPreferences().getCompany();
        return company == null ? null :
                String.format(Locale.US, "%s/company/%d/config/app/android/",
                        app.getPreferences().getConfigServerUrl(), company.id);
    }

    @Override
    public void onResponse(AppConfig response) {
        // A null response leaves the saved servers unchanged, but the base class still receives
        // it.
        if (response != null) {
            app.getPreferences().setPrimaryServerAddress(response.server);
            app.getPreferences().setPrimaryServerPort(response.port);
            app.getPreferences().setWebServer(response.webServer);
        }
        super.onResponse(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(true));
    }

    @Override
    protected void onPostExecute(RequestResult<AppConfig> appConfigRequestResult) {
        super.onPostExecute(appConfigRequestResult);
        app.getEventBus().postSticky(new SocketEvents.PendingResponseEvent(false));
    }
}
