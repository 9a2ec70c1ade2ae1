/*
 * A first application form screen. It collects name, address, length of residence, birthplace, job
 * and an optional comment, and copies each edit at once into static fields of ApplyCertActivity,
 * which ApplyPhotoActivity.submitCert reads later. The address and birthplace views are filled by
 * launching CityChooseActivity and turning the province and city ids it returns into display text.
 * The "下一步" action is enabled only while isFormFilled holds, and it is rechecked after every text
 * change and city pick. Tapping it opens ApplyPhotoActivity, and a successful result from that
 * screen is passed back to this screen's caller and closes this one.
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
import android.widget.TextView;

import app.shared.CityManager;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ConvertUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.app.account.CityChooseActivity;
import com.mellatec.dafan.core.data.CityData;
import com.mellatec.dafan.core.data.ProvinceData;

public class ApplyInfoActivity extends StickActionBarActivity {
    /**
     * ADDRESS and BORN both launch CityChooseActivity and share one branch in onActivityResult.
     * They differ only in which static pair and which view receive the result.
     */
    private static final int REQUEST_CODE_ADDRESS = 21;
    private static final int REQUEST_CODE_BORN = 22;
    private static final int REQUEST_CODE_PHOTO = 23;

    private EditText nameInput;
    private TextView addressView;
    private EditText liveTimeInput;
    private TextView bornView;
    private EditText jobInput;
    private EditText commentInput;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("申请");
        setActionText("下一步");
        setContentView(R.layout.apply_info_layout);

        nameInput = (EditText) findViewById(R.id.apply_input_name);
        addressView = (TextView) findViewById(R.id.apply_input_address);
        liveTimeInput = (EditText) findViewById(R.id.apply_input_live_time);
        bornView = (TextView) findViewById(R.id.apply_input_born);
        jobInput = (EditText) findViewById(R.id.apply_input_job);
        commentInput = (EditText) findViewById(R.id.apply_input_comment);

        // Caps the residence field at two characters, so the value stored in savedCountW comes
        // from at most two characters, e.g. "15".
        liveTimeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        // Sets the button state once before any watcher fires, so it matches whatever the views
        // hold at creation.
        getActionTextView().setEnabled(isFormFilled());
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                getActionTextView().setEnabled(isFormFilled());
                // Stores the trimmed name in draftText, which submitCert passes as its first
                // argument. Every keystroke overwrites it, so the static always mirrors the
                // current field.
                ApplyCertActivity.draftText = editable.toString().trim();
            }
        });
        liveTimeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                getActionTextView().setEnabled(isFormFilled());
                // Stores the trimmed text as an int in savedCountW, which is sent with the other
                // savedCount values on submit.
                ApplyCertActivity.savedCountW = ConvertUtils.toInt(editable.toString().trim());
            }
        });
        jobInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                getActionTextView().setEnabled(isFormFilled());
                // Stores the trimmed job text in savedTextZ.
                ApplyCertActivity.savedTextZ = editable.toString().trim();
            }
        });
        // The comment watcher does not refresh the button because isFormFilled does not check this
        // field. An empty comment still allows moving on.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                ApplyCertActivity.savedTextA = editable.toString().trim();
            }
        });

        // Both views are plain TextViews that the user fills by picking a city, and onClick
        // decides which request code to use.
        addressView.setOnClickListener(this);
        bornView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.apply_input_address:
                CityChooseActivity.start(this, REQUEST_CODE_ADDRESS);
                break;
            case R.id.apply_input_born:
                CityChooseActivity.start(this, REQUEST_CODE_BORN);
                break;
        }
    }

    /**
     * Requires five of the six fields to be non-blank after trimming. The comment is left out. A
     * name of "   " trims to empty and keeps the button disabled.
     */
    private boolean isFormFilled() {
        return !TextUtils.isEmpty(nameInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(addressView.getText().toString().trim()) &&
                !TextUtils.isEmpty(liveTimeInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(bornView.getText().toString().trim()) &&
                !TextUtils.isEmpty(jobInput.getText().toString().trim());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADDRESS:
            case REQUEST_CODE_BORN:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Missing extras fall back to id 0.
                        int provinceId = data.getIntExtra("_province", 0);
                        int cityId = data.getIntExtra("_city", 0);
                        String address;
                        // Directly governed cities are shown by the province name alone
                        if (CityManager.getInstance().isDirectCity(provinceId))
                            address = CityManager.getInstance().getProvince(provinceId).getName();
                        else {
                            // The result is "province.city", e.g. "A.B". With no province it is
                            // just the city name, and with no city it is "A.", keeping the dot.
                            ProvinceData province = CityManager.getInstance().getProvince(provinceId);
                            CityData city = CityManager.getInstance().getCity(cityId);
                            if (province == null)
                                address = String.format("%s", city == null ? "" : city.getName());
                            else
                                address = String.format("%s.%s", province.getName(), city == null ? "" : city.getName());
                        }
                        // The same address text and ids go to the address pair (savedCountU/V) or
                        // the birthplace pair (savedCountX/Y), depending on which view started the
                        // pick.
                        switch (requestCode) {
                            case REQUEST_CODE_ADDRESS:
                                ApplyCertActivity.savedCountU = provinceId;
                                ApplyCertActivity.savedCountV = cityId;
                                addressView.setText(address);
                                break;
                            case REQUEST_CODE_BORN:
                                ApplyCertActivity.savedCountX = provinceId;
                                ApplyCertActivity.savedCountY = cityId;
                                bornView.setText(address);
                                break;
                        }
                    }
                    // The button is rechecked on any OK result, even when no data came back and
                    // nothing changed.
                    getActionTextView().setEnabled(isFormFilled());
                }
                break;
            case REQUEST_CODE_PHOTO:
                // ApplyPhotoActivity reports success with param_result true. Forwarding it lets
                // this screen's caller see the whole flow succeed. A cancel or a false result
                // leaves this screen open with its fields intact.
                if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("param_result", false)) {
                    setResult(RESULT_OK, new Intent().putExtra("param_result", true));
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();
        ApplyPhotoActivity.start(this, REQUEST_CODE_PHOTO);
    }

    /**
     * The caller gets RESULT_OK with param_result true in its onActivityResult under requestCode
     * once the photo step succeeds.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ApplyInfoActivity.class), requestCode);
    }
}
