/*
 * Lets the user crop the image whose Uri arrives as the launching intent's data, producing a 160
 * by 160 PNG. initCropView sets up the CropImageView, starts loading the image and connects the
 * two buttons. Done starts a crop that saves to a cache file; on success the cropped bitmap is
 * returned in the "data" extra with RESULT_OK. Cancel returns RESULT_CANCELED. Load and save
 * failures show long toasts, while crop errors show nothing.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ToastUtil;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.File;

public class CropImageActivity extends AutoLoginActivity implements View.OnClickListener {

    CropImageView cropImageView;
    Uri sourceUri;

    private void initCropView() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // The output is fixed at 160 by 160, whatever size the source image is.
        cropImageView.setOutputWidth(160);
        cropImageView.setOutputHeight(160);
        cropImageView.setInitialFrameScale(0.5f);
        cropImageView.setCompressFormat(Bitmap.CompressFormat.PNG);
        // Loading starts at once from sourceUri, so onCreate must set sourceUri before this method
        // runs.
        cropImageView.startLoad(sourceUri, new LoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                ToastUtil.showLong(CropImageActivity.this, "剪切图片加载失败");
            }
        });
        findViewById(R.id.buttonDone).setOnClickListener(this);
        findViewById(R.id.buttoncancel).setOnClickListener(this);
    }

    private final CropCallback cropCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap cropped) {
            Intent intent = new Intent();
            // Only the bitmap from the crop callback goes back to the caller; the saved file Uri
            // passed to saveCallback is not used.
            intent.putExtra("data", cropped);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError() {
        }
    };

    private final SaveCallback saveCallback = new SaveCallback() {
        @Override
        public void onSuccess(Uri outputUri) {
        }

        @Override
        public void onError() {
            ToastUtil.showLong(CropImageActivity.this, "剪切图片失败");
        }
    };

    public Uri getCroppedFileUri() {
        // Always the same file name in the cache directory, so each crop overwrites the one
        // before.
        return Uri.fromFile(new File(getCacheDir(), "cropped"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDone:
                Uri saveUri = getCroppedFileUri();
                // The result comes back through cropCallback, which finishes the activity, and
                // through saveCallback, which only reports save failures.
                cropImageView.startCrop(saveUri, cropCallback, saveCallback);
                break;
            case R.id.buttoncancel:
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        sourceUri = getIntent().getData();
        // Reads the Uri before initCropView, which passes it to startLoad.
        initCropView();
    }
}
