/*
 * Collects a channel application and submits it: an icon image, a name, a phone number, an
 * optional QQ number and a comment. Each input's watcher copies its text into static fields of
 * CreateRoomActivity and checks isInputValid again to enable or disable the submit action.
 * Submitting first uploads the icon, unless an uploaded URL is already stored, and then sends the
 * application through PlazaAPI; each step retries itself for up to five requests. On success the
 * screen returns RESULT_OK to its caller, and the icon file is deleted when the screen finishes
 * for good.
 */
package com.mellatec.dafan.app.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellatec.common.StoragePaths;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.imagepicker.ImagePickHelper;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ImageLoader;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.PlazaAPI;
import com.mellatec.dafan.core.api.UploadAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.UploadResult;

import java.io.File;

import ui.dialog.WaitingDialog;

public class CreateRoomInputActivity extends StickActionBarActivity implements ImagePickHelper.PickCallback {

    /**
     * Passed to the image picker and checked again in onImagePicked to recognise the icon result.
     */
    private static final int ICON_REQUEST_CODE = 12;

    private EditText nameInput;
    private EditText phoneInput;
    private EditText qqInput;
    private EditText commentInput;
    private ImageView iconView;
    private ImagePickHelper imagePicker;
    private String iconFilePath;
    private WaitingDialog loadingDialog;

    /**
     * Attempt counters for the current upload and submit runs; each resets on success or after the
     * fifth failure.
     */
    private int uploadRetryCount = 0;
    private int submitRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("创建频道");
        setActionText("提交申请");
        setContentView(R.layout.create_room_input_layout);

        nameInput = (EditText) findViewById(R.id._input_name);
        phoneInput = (EditText) findViewById(R.id._input_phone);
        qqInput = (EditText) findViewById(R.id._input_qq);
        commentInput = (EditText) findViewById(R.id._personal_comment);
        iconView = (ImageView) findViewById(R.id.pic_input);
        iconView.setOnClickListener(this);

        // The fields are empty at this point, so the action starts disabled; the watchers below
        // enable it once the required inputs are filled.
        getActionTextView().setEnabled(isInputValid());
        // Limits the phone field to 11 characters.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionTextView().setEnabled(isInputValid());
                // submitApplication sends these static fields, not the EditText contents.
                CreateRoomActivity.inputPhone = s.toString();
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionTextView().setEnabled(isInputValid());
                CreateRoomActivity.inputName = s.toString();
            }
        });
        qqInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionTextView().setEnabled(isInputValid());
                CreateRoomActivity.inputQq = s.toString();
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                getActionTextView().setEnabled(isInputValid());
                CreateRoomActivity.inputComment = s.toString();
            }
        });
        imagePicker = new ImagePickHelper(this, this);
        // Fixed file the picker writes the icon to; it also serves as the icon path until an image
        // is picked.
        iconFilePath = StoragePaths.getImageDirPath(this) + File.separator + ".idcard.jpg";
        CreateRoomActivity.iconPath = iconFilePath;
    }

    private boolean isInputValid() {
        // QQ is optional. Name, phone and comment must not be blank after trimming, and the icon
        // file must exist on disk.
        return !TextUtils.isEmpty(nameInput.getText().toString().trim())
                && !TextUtils.isEmpty(phoneInput.getText().toString().trim())
                && !TextUtils.isEmpty(commentInput.getText().toString().trim())
                && new File(CreateRoomActivity.iconPath).exists();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.pic_input) {
            // The picker is asked for an image sized to the view and saved to iconFilePath.
            imagePicker.showPickDialog(ICON_REQUEST_CODE, "选择频道图标", iconView.getWidth(),
                    iconView.getHeight(), iconFilePath);
        }
    }

    /**
     * The upload is skipped once iconUrl is set. A submit retried after a failed application
     * reuses the uploaded URL instead of uploading again, unless another icon was picked.
     */
    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        // Each submit creates a new dialog; onPause and the result handlers dismiss it.
        loadingDialog = new WaitingDialog(this);
        loadingDialog.setMessage("正在提交数据，请稍后...");
        loadingDialog.show();
        if (TextUtils.isEmpty(CreateRoomActivity.iconUrl)) {
            uploadIcon();
        } else {
            submitApplication();
        }
    }

    // 上传照片
    private void uploadIcon() {
        // The counter is raised before each request, so a run makes at most five uploads (counts 1
        // to 5) before a toast reports the failure.
        uploadRetryCount++;
        UploadAPI.upload(CreateRoomActivity.iconPath, new BaseAPI.APIRequestListener<UploadResult>() {

            @Override
            public void onAPIRequestFail(UploadResult data, String failMessage) {
                handleFail(data, failMessage);
            }

            @Override
            public void onAPIRequestSuccess(UploadResult data) {
                handleSuccess(data);
            }

            public void handleSuccess(UploadResult result) {
                uploadRetryCount = 0;
                // The stored URL lets a later submit skip the upload.
                CreateRoomActivity.iconUrl = result.getUploadInfo().getUrl();
                submitApplication();
            }

            public void handleFail(UploadResult result, String failMessage) {
                if (uploadRetryCount < 5) {
                    uploadIcon();
                } else {
                    if (null != loadingDialog) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    ToastUtils.showToast("上传照片失败，请重新再试");
                    uploadRetryCount = 0;
                }
            }
        });
    }

    private void submitApplication() {
        // Counted the same way as the upload: at most five requests per run, after which the
        // server's message from the last failure is shown.
        submitRetryCount++;
        PlazaAPI.createChannelRoom(CreateRoomActivity.inputName, CreateRoomActivity.inputPhone,
                CreateRoomActivity.inputQq, CreateRoomActivity.inputComment, CreateRoomActivity.iconUrl,
                new BaseAPI.APIRequestListener<BaseData>() {

                    @Override
                    public void onAPIRequestFail(BaseData data, String failMessage) {
                        handleFail(data, failMessage);
                    }

                    @Override
                    public void onAPIRequestSuccess(BaseData data) {
                        handleSuccess(data);
                    }

                    public void handleSuccess(BaseData result) {
                        if (null != loadingDialog) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                        submitRetryCount = 0;
                        ToastUtils.showToast("申请成功");
                        // The caller started through startCreateRoomForResult receives RESULT_OK
                        // with param_result set to true.
                        setResult(Activity.RESULT_OK,
                                new Intent().putExtra("param_result", true));
                        finish();
                    }

                    public void handleFail(BaseData result, String failMessage) {
                        if (submitRetryCount < 5) {
                            submitApplication();
                        } else {
                            if (null != loadingDialog) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                            ToastUtils.showToast(result.getMessage());
                            submitRetryCount = 0;
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is closed here; requests in flight are not cancelled, and their
        // callbacks still run.
        if (null != loadingDialog) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    public static void startCreateRoomForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity,
                CreateRoomInputActivity.class), requestCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Lets the picker recover its pending request after the screen is recreated, matching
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
        // Cancelled picks are not passed on to the picker.
        if (resultCode == Activity.RESULT_OK) {
            imagePicker.onActivityResult(requestCode, data);
        }
    }

    @Override
    public void onImagePicked(String filepath, int requestCode) {
        if (requestCode == ICON_REQUEST_CODE) {
            // Drops the cached in-memory bitmap for this file name and size, so a new image
            // written to the same path does not show the old cache entry.
            ImageCache.getInstance().removeFromMemory(null, FileUtils.getFileNameFromUrl(filepath),
                    iconView.getWidth(), iconView.getHeight());
            ImageLoader.loadLocalImage(iconView, filepath, iconView.getWidth(),
                    iconView.getHeight(), R.drawable.icon_identity_card_default);
            getActionTextView().setEnabled(isInputValid());
            CreateRoomActivity.iconPath = filepath;
            // The URL of an earlier icon is dropped, so the next submit uploads this one.
            CreateRoomActivity.iconUrl = "";
        }
    }

    /**
     * Deletes the file at CreateRoomActivity.iconPath when the screen finishes, whether or not the
     * application was sent. A screen recreated, as on rotation, keeps it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            new File(CreateRoomActivity.iconPath).delete();
        }
    }
}
