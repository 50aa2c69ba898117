/*
 * Lets the user edit the parameters of a single effect and previews the result. It reads the
 * effect id, picture info, the already applied effects and the effect being edited from the
 * launching intent, then loads the EffectEditor layout for that id. The preview is first built
 * once the preview view reports its size, and only the after-image is rebuilt each time
 * changedEffectParameter is called. OK returns the edited effect with listIndex, delete returns a
 * null effect with listIndex, and go-back finishes without setting a result.
 */
package com.cybefen.android.photoeditor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.effect.ui.EffectEditor;
import com.cybefen.android.photoeditor.model.PictureInfo;
import com.cybefen.android.photoeditor.ui.dialog.ProcessingDialog;
import com.cybefen.android.photoeditor.ui.view.EffectPreviewView;

import java.util.List;

public class EffectEditActivity extends AdActivity {
	/** リストに戻るとき使用 */
	private int listIndex;
	/** プレビュービュー */
	private EffectPreviewView previewView;
	/** エフェクトエディタ */
	private EffectEditor editor;
	/** ダイアログ */
	private ProcessingDialog processingDialog;
	/** ピクチャ情報 */
	private PictureInfo pictureInfo;
	/** 適用済みのエフェクト */
	private List<EffectParam> prevEffects;
	
	/**
	 * onCreate
	 * @param savedInstanceState
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Defaults to -1 when the extra is absent; the value is handed unchecked to EffectManager.
		int effectId = getIntent().getIntExtra("effectId", -1);
		
		// エフェクトエディタの読み込み
		editor = EffectManager.getEffectEditor(effectId);
		// The layout comes from the editor, so every editor layout must contain the views looked
		// up below (titleBar, effectPreview, ok, delete, goback).
		setContentView(editor.getLayout());
		
		initAd();
		
		// エフェクト名
		((TextView)findViewById(R.id.titleBar)).setText(EffectManager.getEffectName(this, effectId));
		
		// プレビュービュー
		previewView = (EffectPreviewView)findViewById(R.id.effectPreview);
		// The first preview is built from onSizeChanged rather than here, so the images are only
		// created once the view has a size.
		previewView.setOnSizeChangedListener(onPreviewSizeChangedListener);
		
		// 読み込み
		listIndex = getIntent().getIntExtra("listIndex", -1);
		pictureInfo = getIntent().getParcelableExtra("pictureInfo");
		prevEffects = getIntent().getParcelableArrayListExtra("prevEffects");
		// A null currentEffect means a new effect is being added (EffectListActivity passes null).
		EffectParam effect = getIntent().getParcelableExtra("currentEffect");
		
		findViewById(R.id.ok).setOnClickListener(onOkClickListener);
		findViewById(R.id.delete).setOnClickListener(onDeleteClickListener);
		findViewById(R.id.goback).setOnClickListener(onGoBackClickListener);
		// There is nothing to remove when adding, so the delete button is hidden.
		if (effect == null) {
			findViewById(R.id.delete).setVisibility(View.GONE);
		}
		
		// エフェクトエディタ初期化
		editor.setEffect(effect);
		editor.initActivity(this);
		
		// ダイアログ
		processingDialog = new ProcessingDialog(this);
		
		// Shows the processing message straight away, before the preview view's size is known.
		processingDialog.show(getText(R.string.processing));
    }
	
	/**
	 * プレビュービューのサイズが変わったら実行
	 */
	private EffectPreviewView.OnSizeChangedListener onPreviewSizeChangedListener = new EffectPreviewView.OnSizeChangedListener() {
		public void onSizeChanged() {
			// execute builds the before-image (the picture with prevEffects) and the after-preview
			// from the editor's current effect; onFinished redraws the view.
			processingDialog.show(getText(R.string.processing), new ProcessingDialog.BackgroundWork() {
				public void execute() {
					// プレビュー画像作成
					previewView.createBeforeImage(pictureInfo, prevEffects);
					previewView.createAfterPreview(editor.getEffect());
				}
				public void onFinished() {
					previewView.invalidate();
				}
			});
		}
	};
	
	/**
	 * パラメータが変更されたら呼び出す
	 */
	public void changedEffectParameter() {
		// Only the after-preview is rebuilt; the before-image made on the size change is reused.
		processingDialog.show(getText(R.string.processing), new ProcessingDialog.BackgroundWork() {
			public void execute() {
				previewView.createAfterPreview(editor.getEffect());
			}
			public void onFinished() {
				previewView.invalidate();
			}
		});
	}
	
	/**
	 * OKボタン
	 */
	private View.OnClickListener onOkClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			// listIndex comes back unchanged, so it is -1 when opened from EffectListActivity.
			intent.putExtra("listIndex", listIndex);
			intent.putExtra("effect", editor.getEffect());
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * 削除ボタン
	 */
	private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("listIndex", listIndex);
			// RESULT_OK with a null effect signals deletion; the cast selects the Parcelable
			// overload of putExtra.
			intent.putExtra("effect", (EffectParam)null);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * GoBackボタン
	 */
	private View.OnClickListener onGoBackClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// No setResult call, so the caller receives RESULT_CANCELED.
			finish();
		}
	};
}
