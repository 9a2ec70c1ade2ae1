/*
 * Response base whose "info" key holds a JSON array. Each element is parsed into D, the type that
 * a subclass supplies as its generic argument.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseListData<D extends Serializable> extends BaseData {
    @SerializedName("info")
    private ArrayList<D> mInfos = new ArrayList<D>();

    public ArrayList<D> getInfos() {
        return mInfos;
    }

    public void setInfos(ArrayList<D> mInfos) {
        this.mInfos = mInfos;
    }
}
