package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of the config server's city list.
 */
public class City {

    /**
     * Gson leaves 0 when the JSON has no id.
     */
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;
}
