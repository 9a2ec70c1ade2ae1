/*
 * Lets the user pick an image from the gallery or the camera through a dialog, optionally crops
 * it, and reports the resulting file path with the caller's pick id through PickCallback.
 * showPickDialog or a pickFrom method launches an activity for result and records the crop size
 * and pickSource. The host activity must forward its results to onActivityResult, which recognises
 * them by the 0xF000 flag in the request code. With a positive crop size the image goes to
 * CropImageActivity and its result returns outputPath; otherwise the path is resolved from the
 * camera temp file or the gallery content URI. saveState and restoreState carry these fields
 * across activity recreation.
 */
package com.mellatec.common.imagepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.mellatec.common.R;
import com.mellatec.common.StoragePaths;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;

/**
 * 图片选择器
 */
public class ImagePickHelper {
    private static final String TAG = "PickImageHelper";
    /**
     * High four bits of a request code that mark it as coming from this helper; the low twelve
     * bits carry the pick id or CROP_REQUEST_CODE.
     */
    private static final int TYPE_MASK = 0xF000;
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_PATH = "path";
    private static final String KEY_PICK_ID = "pick_id";
    private static final String KEY_REQUEST_ID = "request_id";

    public static final int CROP_REQUEST_CODE = 0x2b;
    private static final int REQUEST_PICK_GALLERY = 1;
    private static final int REQUEST_PICK_CAMERA = 2;

    private Activity activity;
    private String outputPath;
    private int pickId;
    private PickCallback callback;
    /**
     * Static, so every instance shares it; each constructor call resets it to .temp.jpg inside the
     * image directory, where the camera is told to write and from which camera results are read
     * back.
     */
    private static String tempFilePath = null;
    /**
     * Starts as CROP_REQUEST_CODE, which matches neither pick source, so until a pick has started,
     * results are read from the returned intent.
     */
    private int pickSource = CROP_REQUEST_CODE;
    private int cropWidth;
    private int cropHeight;

    public ImagePickHelper(Activity activity, PickCallback callback) {
        this.activity = activity;
        tempFilePath = StoragePaths.getImageDirPath(this.activity)
                + File.separator + ".temp.jpg";
        this.callback = callback;
    }

    /**
     * For example pickId 5 gives 0xF005 and CROP_REQUEST_CODE gives 0xF02B; only the low twelve
     * bits of the value survive decodeRequestCode.
     */
    private int encodeRequestCode(int intent) {
        return TYPE_MASK | intent;
    }

    /**
     * True only when all four flag bits are set, so ordinary request codes below 0xF000 are
     * ignored by onActivityResult.
     */
    private boolean hasTypeFlag(int mixRequestCode) {
        return TYPE_MASK == (mixRequestCode & TYPE_MASK);
    }

    private int decodeRequestCode(int mixRequestCode) {
        return mixRequestCode & 0x0FFF;
    }

    /**
     * Stores pickId and outputPath before the dialog is shown because onActivityResult reads them
     * later; the crop size is stored only once a button actually starts a pick.
     */
    public void showPickDialog(final int pickId, final CharSequence title,
            final int cropWidth, final int cropHeight, String outputPath) {
        this.pickId = pickId;
        this.outputPath = outputPath;
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(title);
        View content = activity.getLayoutInflater().inflate(
                R.layout.image_picker_layout, null, false);
        Button pickFromGallery = (Button) content
                .findViewById(R.id.pick_from_gallery);
        Button pickFromCamera = (Button) content
                .findViewById(R.id.pick_from_camera);
        pickFromGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickFromGallery(title, encodeRequestCode(pickId), cropWidth,
                        cropHeight);
                dialog.dismiss();
            }
        });

        pickFromCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A false return means starting the camera chooser threw, so the user is told the
                // image cannot be opened.
                if (!pickFromCamera(title, encodeRequestCode(pickId), cropWidth,
                        cropHeight)) {
                    ToastUtils.showToast("无法打开图片");
                }
                dialog.dismiss();
            }
        });
        dialog.setView(content);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        dialog.show();
    }

    /**
     * A zero crop size turns cropping off and outputPath is null, so the callback receives the
     * resolved source path.
     */
    public void showPickDialog(int pickId, CharSequence title) {
        showPickDialog(pickId, title, 0, 0, null);
    }

    public boolean pickFromGallery(CharSequence title, final int requestCode,
            final int cropWidth, final int cropHeight) {
        boolean success = false;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            startChooser(intent, title, requestCode, cropWidth, cropHeight,
                    false);
            // Set only after startActivityForResult returned without throwing, so a failed launch
            // leaves the previous source in place.
            pickSource = REQUEST_PICK_GALLERY;
            success = true;
        } catch (Exception e) {
            // failure is reported through the return value
        }
        return success;
    }

    public boolean pickFromCamera(CharSequence title, final int requestCode,
            final int cropWidth, final int cropHeight) {
        boolean success = false;
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The camera writes the full image to the shared temp file, and cropImage and
            // resolveImagePath read it from there instead of from the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(tempFilePath)));
            startChooser(intent, title, requestCode, cropWidth, cropHeight,
                    true);
            pickSource = REQUEST_PICK_CAMERA;
            success = true;
        } catch (Exception e) {
            // failure is reported through the return value
        }
        return success;
    }

    private void startChooser(Intent intent, CharSequence title,
            int requestCode, int cropWidth, int cropHeight, boolean useReturn) {
        // return-data is true for the camera and false for the gallery. The crop size is stored
        // after launching, and onActivityResult uses it to choose between cropping and returning
        // the path.
        activity.startActivityForResult(Intent.createChooser(
                intent.putExtra("return-data", useReturn), title), requestCode);
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    private void cropImage(Uri source) {
        cropImage(source, cropWidth, cropHeight);
    }

    private void cropImage(Uri source, int width, int height) {
        Uri uri = source;
        // For camera picks the result intent's URI is ignored; a missing temp file makes uri null
        // and the method stops with a toast.
        if (pickSource == REQUEST_PICK_CAMERA) {
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                uri = Uri.fromFile(tempFile);
            } else {
                uri = null;
            }
        }
        if (uri == null) {
            ToastUtils.showToast("无法打开图片");
            return;
        }
        Intent intent = new Intent(activity, CropImageActivity.class)
                .putExtra("input", uri)
                .putExtra("output", outputPath)
                .putExtra("width", width)
                .putExtra("height", height);

        try {
            // The crop request carries the same flag as the picks, so its result reaches the
            // CROP_REQUEST_CODE branch of onActivityResult.
            activity.startActivityForResult(intent,
                    encodeRequestCode(CROP_REQUEST_CODE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an absolute file path or null. Camera picks use the temp file; otherwise the content
     * URI is queried and the DATA column of its first row is read. Each failure shows a toast and
     * returns null.
     */
    private String resolveImagePath(Intent src) {
        String ret = null;
        String filePath = null;
        Uri mImageCaptureUri = null;
        if (src != null) {
            mImageCaptureUri = src.getData();
        }
        if (pickSource == REQUEST_PICK_CAMERA) {
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                mImageCaptureUri = Uri.fromFile(tempFile);
            } else {
                mImageCaptureUri = null;
            }
            if (mImageCaptureUri != null) {
                filePath = tempFile.getAbsolutePath();
            }
        }
        if (mImageCaptureUri == null) {
            ToastUtils.showToast("无法打开图片");
        } else {
            if (filePath == null) {
                Cursor c = activity.getContentResolver().query(
                        mImageCaptureUri, null, null, null, null);
                if (null != c) {
                    if (c.moveToFirst()) {
                        int index = c.getColumnIndex(
                                MediaStore.Images.ImageColumns.DATA);
                        if (index >= 0) {
                            filePath = c.getString(index);
                        }
                    }
                    c.close();
                }
            }
            if (filePath == null) {
                ToastUtils.showToast("无法打开图片");
            } else {
                ret = filePath;
            }
        }
        return ret;
    }

    /**
     * There is no result code parameter, so any flagged result, including a cancelled one, reaches
     * the callback or the crop step. A decoded value equal to CROP_REQUEST_CODE always takes the
     * crop branch, whatever pickId produced it.
     */
    public void onActivityResult(int requestCode, Intent data) {
        if (!hasTypeFlag(requestCode)) {
            return;
        }
        requestCode = decodeRequestCode(requestCode);
        if (requestCode == CROP_REQUEST_CODE) {
            if (callback != null) {
                callback.onImagePicked(outputPath, pickId);
            }
        } else {
            // A crop size of zero or less on either side means no cropping; the callback may then
            // receive null from resolveImagePath.
            if (cropWidth <= 0 || cropHeight <= 0) {
                if (callback != null) {
                    callback.onImagePicked(resolveImagePath(data), pickId);
                }
            } else {
                cropImage(data == null ? null : data.getData());
            }
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Lets a recreated activity finish a pick it started earlier. KEY_PICK_ID stores pickSource;
     * pickId itself is saved under KEY_REQUEST_ID.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putInt(KEY_WIDTH, cropWidth);
            outState.putInt(KEY_HEIGHT, cropHeight);
            outState.putString(KEY_PATH, outputPath);
            outState.putInt(KEY_PICK_ID, pickSource);
            outState.putInt(KEY_REQUEST_ID, pickId);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            cropWidth = savedInstanceState.getInt(KEY_WIDTH, cropWidth);
            cropHeight = savedInstanceState.getInt(KEY_HEIGHT, cropHeight);
            pickSource = savedInstanceState.getInt(KEY_PICK_ID, pickSource);
            pickId = savedInstanceState.getInt(KEY_REQUEST_ID, pickId);
            // Read without a default, so a bundle lacking KEY_PATH sets outputPath to null.
            outputPath = savedInstanceState.getString(KEY_PATH);
        }
    }

    public interface PickCallback {
        public void onImagePicked(String imagePath, int pickId);
    }

}
