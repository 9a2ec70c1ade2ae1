/*
 * Wraps a response whose info object holds a float total_balance and a userbalance list of
 * IncomeInfo entries. The list starts as an empty ArrayList, so a missing key leaves it empty. A
 * missing total stays 0.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserIncomeResult extends BaseData {

    @SerializedName("info")
    private UserInComeWrap mUserInComeWrap;

    public UserInComeWrap getUserInComeWrap() {
        return mUserInComeWrap;
    }

    public static class UserInComeWrap implements Serializable {

        @SerializedName("total_balance")
        private float mTotal;

        @SerializedName("userbalance")
        private List<IncomeInfo> mIncomeInfos = new ArrayList<IncomeInfo>();

        public float getTotal() {
            return mTotal;
        }

        public List<IncomeInfo> getIncomeInfos() {
            return mIncomeInfos;
        }
    }
}
