/*
 * Shows the picture from the "pictureInfo" intent extra in a crop view, lets the user drag a crop
 * rectangle and pick an aspect ratio, and returns the updated PictureInfo as the activity result.
 * onCreate labels the aspect button with the picture's current ratio and hands the picture to the
 * view. The aspect dialog changes the view's ratio. OK copies the view's rectangle and ratio back
 * into the picture.
 */
package com.cybefen.android.photoeditor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.model.PictureInfo;
import com.cybefen.android.photoeditor.ui.dialog.StandardDialog;
import com.cybefen.android.photoeditor.ui.view.CropImageView;

public class CropActivity extends AdActivity {

    private PictureInfo pictureInfo;

    /**
     * The index chosen in the dialog is passed both to AspectRatio.getLabel and to setAspectRatio.
     * The entries of R.array.aspect_ratio are taken to line up with the indices both of those
     * accept.
     */
    private View.OnClickListener onAspectRatioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CharSequence[] list = getResources().getTextArray(R.array.aspect_ratio);
            StandardDialog dlg = new StandardDialog(CropActivity.this);
            dlg.show(list, new StandardDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    ((Button) findViewById(R.id.aspect_ratio)).setText(AspectRatio.getLabel(CropActivity.this, index));
                    ((CropImageView) findViewById(R.id.picture)).setAspectRatio(index);
                }
            });
        }
    };

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rectangle and ratio are written into the same PictureInfo object that was
            // received, and that object is returned under the same "pictureInfo" key.
            pictureInfo.setTrimRect(
                    ((CropImageView) findViewById(R.id.picture)).getTrimRect(),
                    ((CropImageView) findViewById(R.id.picture)).getTrimAspectRatio());
            Intent intent = new Intent();
            intent.putExtra("pictureInfo", pictureInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private View.OnClickListener onGoBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No result is set here, so the caller receives RESULT_CANCELED and keeps its own
            // PictureInfo unchanged.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);
        initAd();
        setTitle(R.string.crop);
        findViewById(R.id.aspect_ratio).setOnClickListener(onAspectRatioClickListener);
        findViewById(R.id.ok).setOnClickListener(onOkClickListener);
        findViewById(R.id.goback).setOnClickListener(onGoBackClickListener);
        // The extra is required. There is no null check before pictureInfo is used in the next
        // lines.
        pictureInfo = getIntent().getParcelableExtra("pictureInfo");
        ((Button) findViewById(R.id.aspect_ratio)).setText(AspectRatio.getLabel(this, pictureInfo.getTrimAspectRatio()));
        ((CropImageView) findViewById(R.id.picture)).show(pictureInfo);
    }

}
