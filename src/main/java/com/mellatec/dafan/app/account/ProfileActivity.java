/*
 * Opened through start, which attaches a UserInfo to the Intent under the "user_info" key;
 * onCreate only runs the base-class setup.
 */
package com.mellatec.dafan.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.core.data.UserInfo;

/** 个人信息 **/
public class ProfileActivity extends StickActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    public static void start(Context context, UserInfo userInfo) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // putExtra accepts the UserInfo only because it matches a Parcelable or Serializable
        // overload.
        intent.putExtra("user_info", userInfo);
        context.startActivity(intent);
    }

}
