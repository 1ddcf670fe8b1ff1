package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * A taxi company of the config server; the chosen one is kept in Preferences.
 */
public class Company {

    /**
     * The config server's id; 0 when it is absent.
     */
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;
}
