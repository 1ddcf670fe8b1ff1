package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * A company's app config: the dispatch server's address and port, and its web server.
 */
public class AppConfig {

    @SerializedName("server")
    public String server;

    /**
     * Gson leaves 0 when the field is missing.
     */
    @SerializedName("port")
    public int port;

    @SerializedName("web_server")
    public String webServer;
}
