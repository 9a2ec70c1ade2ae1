/*
 * Edits the avatar, nickname, gender and province/city of the UserInfo passed in the "user_info"
 * extra, and saves them through the action-bar "save" text. The fields hold the edited values, and
 * after each edit isProfileChanged compares them, plus whether a newly picked avatar file exists,
 * with the original UserInfo to enable the save button. Saving takes two steps: if a picked avatar
 * file exists and was not uploaded, UploadAPI.upload runs first and its URL goes into
 * submitProfile; otherwise submitProfile runs at once with the current avatarUrl. On success the
 * same UserInfo is updated, handed to AccountManager, and listeners are notified.
 */
package com.mellatec.dafan.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import account.AccountManager;
import com.mellatec.common.StoragePaths;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.imagepicker.ImagePickHelper;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AccountAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.UploadAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.CityData;
import com.mellatec.dafan.core.data.ProvinceData;
import com.mellatec.dafan.core.data.UploadResult;
import com.mellatec.dafan.core.data.UserInfo;

import java.io.File;

import ui.dialog.WaitingDialog;
import app.shared.CityManager;

public class ModifyProfileActivity extends StickActionBarActivity {

    /**
     * Marks avatar picks so the picker callback can tell them apart; onActivityResult checks
     * CityChooseActivity.REQUEST_CODE first and sends every other OK result to the picker.
     */
    private static final int REQUEST_CODE_AVATAR = 122;

    /**
     * The user loaded from the intent; isProfileChanged compares against it, and submitProfile
     * updates it in place after a successful save.
     */
    private UserInfo userInfo;

    /**
     * Temp file that the picker writes the chosen avatar to; while it exists, the profile counts
     * as changed and the next save uploads it.
     */
    private String avatarPath;
    /**
     * Remote avatar URL sent with the profile; starts as the user's current avatar, or "" if none,
     * and is replaced by the upload URL.
     */
    private String avatarUrl;

    private String nickName;
    /**
     * 1 shows the male icon, and any other value shows the female one; a click toggles between 1
     * and 0.
     */
    private int gender;
    private int cityId;
    private int provinceId;

    private View avatarEntry;
    private ImageView avatarView;
    private EditText nickNameInput;
    private ImageView genderView;
    private View addressPanel;
    private TextView addressView;

    private ImagePickHelper imagePicker;

    private WaitingDialog progressDialog;

    /**
     * Set once an upload succeeds, so a retry after a failed profile submit does not upload the
     * same avatar again.
     */
    private boolean avatarUploaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("个人资料修改");
        setActionText("保存");

        avatarPath = StoragePaths.getImageDirPath(this) + File.separator + "avatar.temp.jpg";

        setContentView(R.layout.modify_profile_layout);

        avatarEntry = findViewById(R.id.avatar_entry);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nickNameInput = (EditText) findViewById(R.id.modify_nickname_input);
        genderView = (ImageView) findViewById(R.id.modify_gender);
        addressPanel = findViewById(R.id.modify_address_panel);
        addressView = (TextView) findViewById(R.id.modify_address_input);

        // The activity itself handles these clicks; onClick dispatches on the view id.
        avatarEntry.setOnClickListener(this);
        genderView.setOnClickListener(this);
        addressPanel.setOnClickListener(this);

        // Called directly so that the launch intent fills userInfo and the edit fields before
        // isProfileChanged runs at the end of onCreate.
        onNewIntent(getIntent());

        imagePicker = new ImagePickHelper(this, new ImagePickHelper.PickCallback() {
            @Override
            public void onImagePicked(String path, int requestCode) {
                // Only avatar picks are handled. The cached bitmap for the file name is dropped
                // first; because the temp path never changes, a fresh pick would otherwise show
                // the old cached image.
                if (requestCode == REQUEST_CODE_AVATAR) {
                    getActionTextView().setEnabled(isProfileChanged());
                    ImageCache.getInstance().removeFromMemory(null, FileUtils.getFileNameFromUrl(path), avatarView.getWidth(), avatarView.getHeight());
                    ImageLoader.loadLocalImage(avatarView, avatarPath, avatarView.getWidth(), avatarView.getHeight(), R.drawable.icon_setting_avatar_default);
                }
            }
        });

        nickNameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        // Added after bindUserInfo has already set the nickname, so loading the original text does
        // not run this watcher.
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                nickName = editable.toString().trim();
                getActionTextView().setEnabled(isProfileChanged());
            }
        });

        getActionTextView().setEnabled(isProfileChanged());
    }

    private boolean isProfileChanged()
    {
        // True if a picked avatar file is waiting or any field differs from the original. Example:
        // toggling gender twice brings it back to its first value, so with nothing else edited
        // this returns false and save is disabled again.
        return new File(avatarPath).exists() ||
        !userInfo.getNickName().equals(nickName) ||
        gender != userInfo.getGender() ||
        provinceId != userInfo.getProvId() ||
        cityId != userInfo.getCityId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        File avatarFile = new File(avatarPath);
        // Removes any unsaved pick so it is not counted as a change the next time this screen
        // opens.
        avatarFile.delete();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignored when the extra is missing. A null avatar is turned into "" so that submitProfile
        // never sends null for it.
        if (intent != null && intent.hasExtra("user_info")) {
            userInfo = (UserInfo) intent.getSerializableExtra("user_info");

            nickName = userInfo.getNickName();
            avatarUrl = userInfo.getAvatar();
            gender = userInfo.getGender();
            cityId = userInfo.getCityId();
            provinceId = userInfo.getProvId();

            if (avatarUrl == null)
            {
                avatarUrl = "";
            }

            bindUserInfo(userInfo);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Lets ImagePickHelper keep its pending pick across activity recreation, paired with
        // saveState below.
        imagePicker.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        imagePicker.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. The chooser returns "_province" and "_city"; a
        // value of 0 or a missing value leaves the current id unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == CityChooseActivity.REQUEST_CODE) {
                int tempProvinceId = data.getIntExtra("_province", 0);
                int tempCityId = data.getIntExtra("_city", 0);
                if (tempProvinceId > 0)
                    provinceId = tempProvinceId;

                if (tempCityId > 0)
                    cityId = tempCityId;

                getActionTextView().setEnabled(isProfileChanged());
                // For a direct-controlled city only the province name is shown; otherwise it is
                // "province  city" with two spaces, or empty when either lookup fails.
                if (CityManager.getInstance().isDirectCity(provinceId))
                {
                    addressView.setText(CityManager.getInstance().getProvince(provinceId).getName());
                }
                else {
                    ProvinceData province = CityManager.getInstance().getProvince(provinceId);
                    CityData city = CityManager.getInstance().getCity(cityId);
                    if (province != null && city != null)
                    {
                        addressView.setText(String.format("%s  %s", province.getName(), city.getName()));
                    }
                    else
                        addressView.setText("");

                }
            } else {
                imagePicker.onActivityResult(requestCode, data);
            }
        }
    }

    private void bindUserInfo(UserInfo userInfo) {
        ImageLoader.displayImage(avatarView, userInfo.getAvatar(), avatarView.getWidth(), avatarView.getHeight(), R.drawable.icon_setting_avatar_default);
        nickNameInput.setText(userInfo.getNickName());
        genderView.setImageResource(userInfo.getGender() == 1 ? R.drawable.icon_m_profile_male : R.drawable.icon_m_profile_female);
        if (CityManager.getInstance().isDirectCity(userInfo.getProvId()))
        {
            addressView.setText(CityManager.getInstance().getProvince(userInfo.getProvId()).getName());
        }
        else {
            CityData city = CityManager.getInstance().getCity(userInfo.getCityId());
            // Shows only the city name here, whereas a new choice in onActivityResult shows both
            // province and city.
            addressView.setText(city == null ? "" : city.getName());
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.avatar_entry:
                imagePicker.showPickDialog(REQUEST_CODE_AVATAR, "选择头像", DisplayUtils.getAvatarSize(), DisplayUtils.getAvatarSize(), avatarPath);
                break;
            case R.id.modify_gender:
                // Any starting value other than 1 becomes 1 on the first click.
                gender = gender == 1 ? 0 : 1;
                genderView.setImageResource(gender == 1 ? R.drawable.icon_m_profile_male : R.drawable.icon_m_profile_female);
                getActionTextView().setEnabled(isProfileChanged());
                break;
            case R.id.modify_address_panel:
                CityChooseActivity.start(this, CityChooseActivity.REQUEST_CODE);
                break;
        }
    }

    private boolean hasAvatarFile()
    {
        return !TextUtils.isEmpty(avatarPath) && new File(avatarPath).exists();
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();

        // A new waiting dialog is made on each click; every failure path and onPause dismiss it.
        progressDialog = new WaitingDialog(this);
        progressDialog.show();


        if (hasAvatarFile() && !avatarUploaded) {
            //上传头像
            UploadAPI.upload(avatarPath, new BaseAPI.APIRequestListener<UploadResult>() {
                @Override
                public void onAPIRequestFail(UploadResult uploadResult, String errorMsg) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The temp file is kept on failure, so a second save uploads it again.
                    avatarUploaded = false;
                    ToastUtils.showToast("头像上传失败，请再试一次吧");
                }

                @Override
                public void onAPIRequestSuccess(UploadResult result) {
                    avatarUrl = result.getUploadInfo().getUrl();
                    avatarUploaded = true;
                    // Deleting the temp file means isProfileChanged no longer counts the avatar,
                    // and hasAvatarFile skips the upload on any retry.
                    new File(avatarPath).delete();
                    submitProfile();
                }
            });
        } else {
            //提交 profile
            submitProfile();
        }
    }

    private void submitProfile()
    {
        // Sends the edited fields, with empty strings in the three string positions this screen
        // does not edit.
        AccountAPI.modifyUserInfo(userInfo.getUserId(), nickName, gender, "", avatarUrl, "", "", cityId, provinceId, new BaseAPI.APIRequestListener<BaseData>() {
            @Override
            public void onAPIRequestFail(BaseData baseData, String errorMsg) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Shows the server message when a result came back, otherwise errorMsg.
                ToastUtils.showToast(baseData != null ? baseData.getMessage() : errorMsg);
            }

            @Override
            public void onAPIRequestSuccess(BaseData result) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The local user is updated only after the server accepts the change, so
                // AccountManager never holds unsaved edits.
                userInfo.setAvatar(avatarUrl);
                userInfo.setNickName(nickName);
                userInfo.setGender(gender);
                userInfo.setProvId(provinceId);
                userInfo.setCityId(cityId);
                AccountManager.getInstance().updateUserInfo(userInfo);
                AccountManager.getInstance().notifyUserChanged();
                finish();
                ToastUtils.showToast("个人资料修改成功");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is closed; the request keeps running, and its callbacks still run and
        // can finish the screen.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * The user is put in the intent as a Serializable, which onNewIntent reads back under the same
     * "user_info" key.
     */
    public static void start(Context context, UserInfo userInfo)
    {
        context.startActivity(new Intent(context, ModifyProfileActivity.class)
                .putExtra("user_info", userInfo));
    }
}
