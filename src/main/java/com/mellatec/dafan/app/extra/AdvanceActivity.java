/*
 * Personal settings hub that draws the user's profile header and routes taps to account screens.
 * onCreate binds the views, registers this activity as an AccountManager listener and draws the
 * header once. onLogin, onLogout and onUserInfoChanged redraw it through bindUserInfo, and
 * onDestroy unregisters the listener. Each redraw reads login state from the AccountManager
 * singleton, so the header follows that shared state rather than anything cached here. onClick
 * sends most panels through AccountManager.accept before opening their screen, while the settings
 * panel and the login entry open directly.
 */
package com.mellatec.dafan.app.extra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.account.ApplyVIPActivity;
import com.mellatec.dafan.app.account.LoginActivity;
import com.mellatec.dafan.app.account.ModifyProfileActivity;
import com.mellatec.dafan.app.account.MyCouponCodeActivity;
import com.mellatec.dafan.app.account.MyCourseActivity;
import com.mellatec.dafan.app.account.MyInComeActivity;
import com.mellatec.dafan.app.plaza.BuyChatTimeActivity;
import com.mellatec.dafan.core.data.CityData;
import com.mellatec.dafan.core.data.ProvinceData;
import com.mellatec.dafan.core.data.UserInfo;

import account.AccountManager;
import app.shared.CityManager;

public class AdvanceActivity extends StickActionBarActivity implements AccountManager.UserInfoListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private ImageView genderView;
    private ImageView vipView;
    private ImageView certView;
    private TextView cityView;
    /**
     * Sign-in prompt that replaces the nickname, gender and city fields while no one is logged in.
     */
    private TextView loginView;
    private View myCoursePanel;
    private View myIncomePanel;
    private View applyVipPanel;
    private View codePanel;
    private View settingPanel;
    private View payForTimePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("个人设置");
        setContentView(R.layout.advance_layout);

        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickname);
        genderView = (ImageView) findViewById(R.id.gender);
        vipView = (ImageView) findViewById(R.id.vip);
        certView = (ImageView) findViewById(R.id.cert);
        cityView = (TextView) findViewById(R.id.city);
        loginView = (TextView) findViewById(R.id.login);

        myCoursePanel = findViewById(R.id.my_course_panel);
        applyVipPanel = findViewById(R.id.apply_vip_panel);
        myIncomePanel = findViewById(R.id.my_income_panel);
        codePanel = findViewById(R.id.code_panel);
        settingPanel = findViewById(R.id.setting_panel);
        payForTimePanel = findViewById(R.id.pay_for_time);

        avatarView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        myCoursePanel.setOnClickListener(this);
        applyVipPanel.setOnClickListener(this);
        myIncomePanel.setOnClickListener(this);
        codePanel.setOnClickListener(this);
        settingPanel.setOnClickListener(this);
        payForTimePanel.setOnClickListener(this);

        // Registered before the first bind so that a login finishing later still redraws this
        // screen; the registration is undone in onDestroy.
        AccountManager.getInstance().addListener(this);

        // Passes null when logged out; bindUserInfo dereferences its argument only in its
        // logged-in branch, so null is harmless there.
        UserInfo userInfo = AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getUserInfo() : null;
        bindUserInfo(userInfo);
    }

    /**
     * Picks its branch from AccountManager.isLoggedIn(), not from whether userInfo is null, so
     * callers must pass a non-null UserInfo whenever a user is logged in. The logged-in branch
     * loads the avatar scaled to the setting_avatar_width dimension, with the default drawable as
     * fallback, then fills the text and badges. The logged-out branch hides every profile field
     * and shows the login prompt.
     */
    private void bindUserInfo(UserInfo userInfo) {
        if (AccountManager.getInstance().isLoggedIn()) {
            int px = (int) getResources().getDimension(R.dimen.setting_avatar_width);
            ImageLoader.displayImage(avatarView, userInfo.getAvatar(), px, px, R.drawable.icon_setting_avatar_default);
            nicknameView.setVisibility(View.VISIBLE);
            genderView.setVisibility(View.VISIBLE);
            cityView.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);

            nicknameView.setText(userInfo.getNickName());
            // Gender 1 selects the male icon; any other value, including 0 or an unknown code,
            // shows the female icon.
            genderView.setImageResource(userInfo.getGender() == 1 ? R.drawable.icon_male : R.drawable.icon_female);
            vipView.setVisibility(userInfo.getVIPLevel() == 1 ? View.VISIBLE : View.GONE);
            // User type 1 shows the teacher badge and type 2 the student badge; any other type
            // hides the badge, and resource 0 clears its image.
            certView.setVisibility(userInfo.getUserType() == 1 || userInfo.getUserType() == 2 ? View.VISIBLE : View.GONE);
            certView.setImageResource(userInfo.getUserType() == 1 ? R.drawable.icon_teacher : (userInfo.getUserType() == 2 ? R.drawable.icon_student : 0));

            // City text is resolved in order. If both ids are zero or negative, a fixed default
            // city is shown. If CityManager.isDirectCity reports true for the province, the
            // province name is shown. Otherwise the CityManager name for cityId replaces the
            // stored cityName, and an empty result falls back to the same default. Example: provId
            // 0 with cityId 0 takes the default, while provId 3 with cityId 0 goes on to the
            // isDirectCity check.
            if (userInfo.getProvId() <= 0 && userInfo.getCityId() <= 0) {
                cityView.setText("上海");
            } else {
                if (CityManager.getInstance().isDirectCity(userInfo.getProvId())) {
                    ProvinceData mCurrentProvinceData = CityManager.getInstance().getProvince(userInfo.getProvId());

                    // If the province lookup finds nothing, the label keeps whatever text it
                    // already had.
                    if (cityView != null && mCurrentProvinceData != null
                            && mCurrentProvinceData.getName() != null) {
                        cityView.setText(CityManager.getInstance().getProvince(userInfo.getProvId()).getName());
                    }
                } else {
                    String cityName = userInfo.getCityName();
                    CityData cityData = CityManager.getInstance().getCity(userInfo.getCityId());
                    // A CityManager match overrides the name stored on the user; a miss keeps the
                    // stored name.
                    if (cityData != null) {
                        cityName = cityData.getName();
                    }

                    cityName = TextUtils.isEmpty(cityName) ? "上海" : cityName;

                    cityView.setText(cityName);
                }
            }

        } else {
            // The avatar is reset because an earlier logged-in bind may have loaded a user picture
            // into this view.
            avatarView.setImageResource(R.drawable.icon_setting_avatar_default);
            nicknameView.setVisibility(View.GONE);
            genderView.setVisibility(View.GONE);

            vipView.setVisibility(View.GONE);
            certView.setVisibility(View.GONE);
            cityView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate so the manager no longer calls bindUserInfo on this
        // destroyed screen.
        AccountManager.getInstance().removeListener(this);
    }

    /**
     * Tapping the avatar opens profile editing when logged in and the login screen otherwise. The
     * course, VIP, income, coupon and chat-time panels open only when AccountManager.accept(this)
     * returns true. The settings panel opens without that check.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.avatar:
                if (AccountManager.getInstance().isLoggedIn()) {
                    UserInfo userInfo = AccountManager.getInstance().getUserInfo();
                    ModifyProfileActivity.start(this, userInfo);
                } else {
                    LoginActivity.start(this);
                }
                break;
            case R.id.login:
                LoginActivity.start(this);
                break;
            case R.id.my_course_panel:
                if (AccountManager.getInstance().accept(this)) {
                    MyCourseActivity.start(this);
                }
                break;
            case R.id.apply_vip_panel:
                if (AccountManager.getInstance().accept(this)) {
                    ApplyVIPActivity.start(this);
                }
                break;
            case R.id.my_income_panel:
                if (AccountManager.getInstance().accept(this)) {
                    MyInComeActivity.start(this);
                }
                break;
            case R.id.code_panel:
                if (AccountManager.getInstance().accept(this)) {
                    MyCouponCodeActivity.start(this);
                }
                break;
            case R.id.setting_panel:
                SettingActivity.start(this);
                break;
            case R.id.pay_for_time:
                if (AccountManager.getInstance().accept(this)) {
                    BuyChatTimeActivity.start(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Launcher that other screens use to open this one with a plain explicit intent.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, AdvanceActivity.class));
    }

    /**
     * All three account callbacks redraw the header. The argument passed to onLogout is read only
     * if isLoggedIn() still returns true at that moment.
     */
    @Override
    public void onLogin(UserInfo userInfo) {
        bindUserInfo(userInfo);
    }

    @Override
    public void onLogout(UserInfo userInfo) {
        bindUserInfo(userInfo);
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        bindUserInfo(userInfo);
    }
}
