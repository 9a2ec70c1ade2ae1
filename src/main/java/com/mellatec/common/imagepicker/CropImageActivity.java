package com.mellatec.common.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mellatec.common.R;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crop screen started by ImagePickHelper. Extras: "input" (Uri of the picture), "output" (file
 * path to write), "width" and "height" (size of the result in pixels, both above 0). The picture
 * is shown cut to the result's aspect ratio around its centre; save writes that part, scaled to
 * width x height, as a JPEG to the output path and finishes with RESULT_OK.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
    private static final int JPEG_QUALITY = 90;

    private ImageView cropView;
    private Bitmap source;
    private String outputPath;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        cropView = (ImageView) findViewById(R.id.cropView);
        findViewById(R.id.linearylayout_crop_cancel).setOnClickListener(this);
        findViewById(R.id.linearylayout_crop_save).setOnClickListener(this);

        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra("input");
        outputPath = intent.getStringExtra("output");
        width = intent.getIntExtra("width", 0);
        height = intent.getIntExtra("height", 0);

        source = input != null ? decode(input) : null;
        if (source == null || width <= 0 || height <= 0) {
            ToastUtils.showToast("无法打开图片");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // At full screen width with the result's aspect ratio, centerCrop shows exactly the part
        // that is saved.
        int viewWidth = getResources().getDisplayMetrics().widthPixels;
        cropView.getLayoutParams().height = viewWidth * height / width;
        cropView.setImageBitmap(source);
    }

    /**
     * Decodes at a power-of-two reduction that keeps the picture at least as large as the result.
     */
    private Bitmap decode(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= width
                    && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.linearylayout_crop_save) {
            if (save()) {
                setResult(RESULT_OK);
                finish();
            } else {
                ToastUtils.showToast("保存图片失败");
            }
        } else if (v.getId() == R.id.linearylayout_crop_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private boolean save() {
        // The largest centred part of the picture with the result's aspect ratio.
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int cropWidth = sourceWidth;
        int cropHeight = sourceWidth * height / width;
        if (cropHeight > sourceHeight) {
            cropHeight = sourceHeight;
            cropWidth = sourceHeight * width / height;
        }
        int left = (sourceWidth - cropWidth) / 2;
        int top = (sourceHeight - cropHeight) / 2;
        Rect from = new Rect(left, top, left + cropWidth, top + cropHeight);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, from, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        File file = new File(outputPath);
        FileUtils.getDirectory(file.getParent());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            result.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
