/*
 * Shows one image full screen: the image URI string comes from the intent, is loaded into a
 * zoomable SubsamplingScaleImageView with tiling disabled, and a close button finishes the
 * activity.
 */
package com.garsabex.macarthurstudybible;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;

public class ImageFullscreenActivity extends Activity {
    private String mImageAssetUrl;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar for a true full-screen view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_fullscreen);
        // Callers must put the URI under this exact literal key, and with tiling disabled the
        // image is decoded whole rather than in tiles.
        this.mImageAssetUrl = getIntent().getStringExtra("com.garsabex.macarthurstudybible.IMAGE_URL_EXTRA");
        ((SubsamplingScaleImageView) findViewById(R.id.image_view)).setImage(ImageSource.uri(this.mImageAssetUrl).tilingDisabled());
        ((ImageView) findViewById(R.id.close_image_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageFullscreenActivity.this.finish();
            }
        });
        AnalyticsHelper.sendScreenView("Full Screen Image Screen");
    }
}
