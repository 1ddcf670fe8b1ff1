package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The config server's answer to a company search.
 */
public class CompaniesBatch {

    /**
     * Null when the JSON has no companies field, so check before use.
     */
    @SerializedName("companies")
    public List<Company> companies;
}
