/*
 * A second application step. It takes an ID-card photo into a fixed file and an 11-character phone
 * number, then sends everything gathered in ApplyCertActivity's static fields through
 * TeacherAPI.applyTeacherCert. Submitting uploads the photo first, unless its URL is already
 * stored, and then submits. Each of the two requests gets up to five attempts, and a WaitingDialog
 * stays up from the tap until success, a final failure or onPause. On success the screen returns
 * RESULT_OK with param_result true, which ApplyInfoActivity passes on to its own caller.
 */
package com.mellatec.dafan.app.course;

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
import com.mellatec.dafan.core.api.UploadAPI;
import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.TeacherAPI;
import com.mellatec.dafan.core.data.UploadResult;

import java.io.File;

import ui.dialog.WaitingDialog;

public class ApplyPhotoActivity extends StickActionBarActivity implements ImagePickHelper.PickCallback {
    /**
     * Passed to showPickDialog, and onImagePicked acts only on picks that carry this code.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 10;

    private ImageView avatarView;
    private EditText phoneInput;
    private ImagePickHelper imagePicker;
    private String avatarPath;

    private WaitingDialog progressDialog;
    /**
     * Each counter counts attempts in the current chain. It is raised at the start of each attempt
     * and reset to 0 after a success or after giving up.
     */
    private int uploadRetryCount = 0;
    private int submitRetryCount = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("申请");
        setActionText("提交");
        setContentView(R.layout.apply_photo_layout);

        avatarView = (ImageView) findViewById(R.id.apply_avatar);
        phoneInput = (EditText) findViewById(R.id.apply_input_phone);

        // The filter caps input at 11 characters and isFormFilled requires exactly 11, so the
        // button enables only at full length.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                getActionTextView().setEnabled(isFormFilled());
                // The phone number is stored in courseSubject, which submitCert passes as its
                // second argument.
                ApplyCertActivity.courseSubject = editable.toString().trim();
            }
        });

        avatarView.setOnClickListener(this);

        // The helper gets this activity as its host and as its PickCallback, so finished picks
        // arrive in onImagePicked.
        imagePicker = new ImagePickHelper(this, this);
        // Fixed file given to the pick dialog as its target. isFormFilled tests that it exists,
        // and onDestroy deletes it when the screen finishes.
        avatarPath = StoragePaths.getImageDirPath(this) + File.separator + ".idcard.jpg";
        getActionTextView().setEnabled(isFormFilled());
    }

    private boolean isFormFilled() {
        return new File(avatarPath).exists() && phoneInput.getText().toString().trim().length() == 11;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (R.id.apply_avatar == view.getId())
            imagePicker.showPickDialog(REQUEST_CODE_PICK_IMAGE, "选择身份证照片", avatarView.getWidth(), avatarView.getHeight(), avatarPath);
    }

    @Override
    protected void onActionClicked() {
        // A new dialog is created on each tap, so progressDialog always refers to the latest one
        // that the callbacks dismiss.
        progressDialog = new WaitingDialog(this);
        progressDialog.setMessage("正在提交数据，请稍后...");
        progressDialog.show();

        super.onActionClicked();

        // Upload the photo first unless its url is already known
        if (TextUtils.isEmpty(ApplyCertActivity.teacherName))
            uploadAvatar();
        else
            submitCert();
    }

    private void uploadAvatar() {
        // The count goes up before the request, so the first call makes it 1. onUploadFail retries
        // while it is below 5, so failures 1 through 4 retry, and at the fifth the count is 5 and
        // the chain stops, giving five attempts in all.
        uploadRetryCount++;
        // Uploads the file at courseTitle, the path that onImagePicked stored.
        UploadAPI.upload(ApplyCertActivity.courseTitle, new BaseAPI.APIRequestListener<UploadResult>() {
            @Override
            public void onAPIRequestSuccess(UploadResult data) {
                onUploadSuccess(data);
            }

            @Override
            public void onAPIRequestFail(UploadResult data, String message) {
                onUploadFail(data, message);
            }

            public void onUploadSuccess(UploadResult data) {
                uploadRetryCount = 0;
                // Keeping the URL in teacherName means a retried submit or a later tap skips the
                // upload until another photo is picked.
                ApplyCertActivity.teacherName = data.getUploadInfo().getUrl();
                // The submit starts only after a successful upload, so it always sends a URL from
                // this chain or an earlier one.
                submitCert();
            }

            // Retries up to five attempts before giving up
            public void onUploadFail(UploadResult result, String message) {
                if (uploadRetryCount < 5)
                    uploadAvatar();
                else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastUtils.showToast("上传照片失败，请重新再试");
                    // Resetting to 0 lets the next tap start a fresh run of five attempts.
                    uploadRetryCount = 0;
                }
            }
        });
    }

    private void submitCert() {
        // This counter works like uploadRetryCount, and its own limit of five is checked in
        // onSubmitFail.
        submitRetryCount++;
        // The values come from both screens. draftText, the savedCount values, savedTextZ and
        // savedTextA come from ApplyInfoActivity, courseSubject comes from the phone field, and
        // teacherName holds the uploaded photo URL.
        TeacherAPI.applyTeacherCert(ApplyCertActivity.draftText, ApplyCertActivity.courseSubject, ApplyCertActivity.savedCountU,
                ApplyCertActivity.savedCountV, ApplyCertActivity.savedCountW, ApplyCertActivity.savedCountX, ApplyCertActivity.savedCountY,
                ApplyCertActivity.savedTextZ, ApplyCertActivity.teacherName,
                ApplyCertActivity.savedTextA, "", new BaseAPI.APIRequestListener<BaseData>() {
            @Override
            public void onAPIRequestSuccess(BaseData data) {
                onSubmitSuccess(data);
            }

            @Override
            public void onAPIRequestFail(BaseData data, String message) {
                onSubmitFail(data, message);
            }

            public void onSubmitSuccess(BaseData data) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                submitRetryCount = 0;
                ToastUtils.showToast("您的申请已提交，我们将尽快审核您的申请，届时工作人员将与您联系。");
                // ApplyInfoActivity checks this under REQUEST_CODE_PHOTO and then finishes itself
                // with the same result.
                setResult(RESULT_OK, new Intent().putExtra("param_result", true));
                finish();
            }

            // Retries up to five attempts before giving up
            public void onSubmitFail(BaseData data, String message) {
                if (submitRetryCount < 5)
                    submitCert();
                else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // After the last attempt the toast shows the message carried by the failed
                    // response.
                    ToastUtils.showToast(data.getMessage());
                    submitRetryCount = 0;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is closed here. Requests already in flight keep running, and their
        // callbacks check isShowing before dismissing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The picker's own state is restored so that a pick started before the activity was
        // recreated can still complete.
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
        // Only OK results reach the picker, so a cancelled pick leaves the earlier photo and
        // button state unchanged.
        if (resultCode == RESULT_OK)
            imagePicker.onActivityResult(requestCode, data);
    }

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ApplyPhotoActivity.class), requestCode);
    }

    @Override
    public void onImagePicked(String path, int requestCode) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // Evicts the in-memory entry for this file name and view size before loading, so the
            // view reads the file again rather than a bitmap cached from an earlier pick under the
            // same name.
            ImageCache.getInstance().removeFromMemory(null, FileUtils.getFileNameFromUrl(path), avatarView.getWidth(), avatarView.getHeight());
            ImageLoader.loadLocalImage(avatarView, path, avatarView.getWidth(), avatarView.getHeight(), R.drawable.icon_identity_card_default);
            // The button is rechecked now that the photo file may exist.
            getActionTextView().setEnabled(isFormFilled());
            // courseTitle holds the path that uploadAvatar sends; the URL of an earlier photo is
            // dropped, so the next submit uploads this one.
            ApplyCertActivity.courseTitle = path;
            ApplyCertActivity.teacherName = "";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deleting the photo means a new instance of this screen starts with the button disabled
        // until a photo is picked again. A screen recreated, as on rotation, keeps it.
        if (isFinishing())
            new File(avatarPath).delete();
    }
}
