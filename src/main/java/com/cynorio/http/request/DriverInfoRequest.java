package com.cynorio.http.request;

import android.net.Uri;
import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.json.DriverInfo;

/**
 * The signed-in driver's account data from the company's web server.
 */
public class DriverInfoRequest extends HttpRequest<DriverInfo> {

    public DriverInfoRequest(App app) {
        super(app, DriverInfo.class);
    }

    /**
     * No cache time is set, so every call goes to the server.
     */
    @Override
    public String getUrl() {
        String webServer = app.getPreferences().getWebServer();
        // Uri.encode keeps characters such as '/' or spaces in the login inside one path segment.
        String login = app.getPreferences().getLogin();
        // Before the app config and the sign-in there is nothing to ask.
        return TextUtils.isEmpty(webServer) || TextUtils.isEmpty(login) ? null :
                webServer + "/api/v1/driver/" + Uri.encode(login) + "/info/";
    }
}
