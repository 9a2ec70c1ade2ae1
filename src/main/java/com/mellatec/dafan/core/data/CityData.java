/*
 * City entry mapped from "city_id" and "city_name". It has getters but no setters, so only parsing
 * fills it.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CityData implements Serializable {
    @SerializedName("city_id")
    private int mId;

    @SerializedName("city_name")
    private String mName;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
