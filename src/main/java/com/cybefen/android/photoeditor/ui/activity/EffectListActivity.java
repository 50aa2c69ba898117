/*
 * Shows every effect, grouped by category, as a list of thumbnails that preview each effect on the
 * current picture, and hands the chosen effect back to its caller. On create, a background job
 * makes one downscaled image of the picture built with prevEffects, then flattens the categories
 * into rows: a header row per category followed by rows of up to three effect tiles, each tile
 * holding its own copy of the image with that effect applied. The adapter is attached to the list
 * view only after this job finishes. Tapping a tile opens EffectEditActivity to add that effect;
 * when it returns OK, the effect is passed on as this activity's result and the activity closes.
 */
package com.cybefen.android.photoeditor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectCategory;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.model.PictureInfo;
import com.cybefen.android.photoeditor.ui.dialog.ProcessingDialog;

import java.util.ArrayList;
import java.util.List;

public class EffectListActivity extends AdActivity {
	/** 画像情報 */
	private PictureInfo pictureInfo;
	/** リスト */
	private ListAdapter listAdapter;
	/** リストデータ */
	private List<RowData> list;
	/** これまでに適用したエフェクト(プレビューに使用) */
	private ArrayList<EffectParam> prevEffects;
	
	/** エフェクトを追加するときのリクエストコード */
	private static final int REQUEST_ADD = 1;
	
	/**
	 * onCreate
	 * @param savedInstanceState
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_effect_list);
		
        initAd();
        
		setTitle(R.string.effect);

		// 設定
		pictureInfo = getIntent().getParcelableExtra("pictureInfo");
		// Kept as an ArrayList so it can be forwarded with putParcelableArrayListExtra.
		prevEffects = getIntent().getParcelableArrayListExtra("prevEffects");
		
		// アダプタ作成
		list = new ArrayList<RowData>();
		// The adapter wraps this same list, and getView reads rows from it by position.
		listAdapter = new ListAdapter(this, R.layout.list_item_effect_list, list);
		
		// GoBackボタン
		findViewById(R.id.goback).setOnClickListener(onGoBackClickListener);
		
		// バックグラウンドでリスト作成
		ProcessingDialog dialog = new ProcessingDialog(this);
		// Thumbnails are built off the UI thread; the list view gets the adapter only in onFinished,
		// so no layout reads the list while it is being filled.
		dialog.show(getText(R.string.loading), onCreateBackgroundWork);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * バックグランド処理(onCreate時に実行)
	 */
	private ProcessingDialog.BackgroundWork onCreateBackgroundWork = new ProcessingDialog.BackgroundWork() {
		public void execute() {
			// サムネイル作成用画像を作成
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Width starts at a third of the display width and height follows the picture's aspect
			// ratio; if that is taller than wide, height is capped at that third and width scaled
			// down. With a 720-pixel display, an 800x600 picture gives 240x180, while 600x800
			// gives height 320, which is capped to 240 with width 180. Integer division truncates.
			int width = display.getWidth() / 3;
			int height = pictureInfo.getResizeHeight() * width / pictureInfo.getResizeWidth();
			if (height > width) {
				height = width;
				width = pictureInfo.getResizeWidth() * height / pictureInfo.getResizeHeight();
			}
			
			// Passes the larger dimension first and the smaller second, so both examples above
			// pass (240, 180); this single image is the base for every thumbnail.
			Bitmap image = pictureInfo.createResizedImage(EffectListActivity.this,
					Math.max(width, height), Math.min(width, height), prevEffects);
			
			// リスト初期化
			list.clear();
			List<EffectCategory> categories = EffectManager.enumAllEffects(EffectListActivity.this);
			for (EffectCategory category : categories) {
				// カテゴリ
				RowData rowData = new RowData();
				// A header row carries only the category name; effects stays null.
				rowData.category = true;
				rowData.categoryName = category.categoryName;
				list.add(rowData);
				
				// 各エフェクト(3ずつ飛ばし)
				for (int index = 0 ; index < category.effects.size() ; index += 3) {
					rowData = new RowData();
					rowData.category = false;
					rowData.effects = new EffectData[3];
					
					// 3つ分のエフェクトをまとめる
					for (int i = 0 ; i < 3 ; i++) {
						// Breaking leaves the trailing slots null, which getView hides.
						if (index + i >= category.effects.size()) break;
						EffectParam param = category.effects.get(index + i);
						
						rowData.effects[i] = new EffectData();
						rowData.effects[i].id = param.effectId;
						rowData.effects[i].name = EffectManager.getEffectName(EffectListActivity.this, param.effectId);
						// Each tile gets its own mutable copy, so applying one effect does not
						// alter the shared base image or the other tiles.
						rowData.effects[i].thumbnail = image.copy(image.getConfig(), true);
						EffectManager.apply(EffectListActivity.this, rowData.effects[i].thumbnail, param);
					}
					
					list.add(rowData);
				}
			}
			
			// Freed once every copy has been made; only the copies stay referenced.
			image.recycle();
		}
		public void onFinished() {
			((ListView)findViewById(R.id.listView)).setAdapter(listAdapter);
		}
	};
	
	private void onItemClick(EffectData effect) {
		// Guards against a tap on an empty slot of a partly filled row.
		if (effect == null) return;
		Intent intent = new Intent(EffectListActivity.this, EffectEditActivity.class);
		intent.putExtra("pictureInfo", pictureInfo);
		intent.putParcelableArrayListExtra("prevEffects", prevEffects);
		intent.putExtra("effectId", effect.id);
		// A null currentEffect opens the editor in add mode with its delete button hidden, and
		// listIndex is -1.
		intent.putExtra("currentEffect", (EffectParam)null);
		intent.putExtra("listIndex", -1);
		startActivityForResult(intent, REQUEST_ADD);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK from the editor ends this screen; going back from the editor leaves the list
		// open.
		if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
			// Only the effect is forwarded; the listIndex the editor returns is dropped.
			EffectParam effect = data.getParcelableExtra("effect");
			Intent intent = new Intent();
			intent.putExtra("effect", effect);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private View.OnClickListener onGoBackClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};
	
	/**
	 * リストアダプタ
	 */
	private class ListAdapter extends ArrayAdapter<RowData> {
		private LayoutInflater inflater;
		
		public ListAdapter(Context context, int textViewResourceId, List<RowData> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every visibility setting, text and click listener below is set
			// again on each call, so that nothing carries over from the row this view showed
			// before.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_effect_list, null);
			}
			
			final RowData data = list.get(position);
			
			if (data.category) {
				// カテゴリー
				convertView.findViewById(R.id.category).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.effects).setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.category)).setText(data.categoryName);
			} else {
				// エフェクト
				convertView.findViewById(R.id.category).setVisibility(View.GONE);
				convertView.findViewById(R.id.effects).setVisibility(View.VISIBLE);
				
				// INVISIBLE rather than GONE keeps the space, so the remaining tiles stay in their
				// columns.
				convertView.findViewById(R.id.effect1).setVisibility(data.effects[0] == null ? View.INVISIBLE : View.VISIBLE);
				convertView.findViewById(R.id.effect2).setVisibility(data.effects[1] == null ? View.INVISIBLE : View.VISIBLE);
				convertView.findViewById(R.id.effect3).setVisibility(data.effects[2] == null ? View.INVISIBLE : View.VISIBLE);
				
				// エフェクト名とプレビュー
				if (data.effects[0] != null) {
					((TextView)convertView.findViewById(R.id.effectName1)).setText(data.effects[0].name);
					((ImageView)convertView.findViewById(R.id.preview1)).setImageBitmap(data.effects[0].thumbnail);
				}
				
				if (data.effects[1] != null) {
					((TextView)convertView.findViewById(R.id.effectName2)).setText(data.effects[1].name);
					((ImageView)convertView.findViewById(R.id.preview2)).setImageBitmap(data.effects[1].thumbnail);
				}
				
				if (data.effects[2] != null) {
					((TextView)convertView.findViewById(R.id.effectName3)).setText(data.effects[2].name);
					((ImageView)convertView.findViewById(R.id.preview3)).setImageBitmap(data.effects[2].thumbnail);
				}
				
				// クリック処理
				convertView.findViewById(R.id.effect1).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onItemClick(data.effects[0]);
				}});
				convertView.findViewById(R.id.effect2).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onItemClick(data.effects[1]);
				}});
				convertView.findViewById(R.id.effect3).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onItemClick(data.effects[2]);
				}});
			}
			
			return convertView;
		}
	}
	
	/**
	 * リスト用データ(カテゴリまたはエフェクト)
	 */
	private class RowData {
		/** カテゴリーかどうか */
		public boolean category;
		/** カテゴリーの名前(カテゴリーのみ) */
		public CharSequence categoryName;
		/** エフェクト(カテゴリー以外) */
		public EffectData[] effects;
	}
	
	/**
	 * エフェクトデータ
	 */
	private class EffectData {
		/** エフェクトのID */
		public int id;
		/** エフェクトの名前 */
		public CharSequence name;
		/** サムネイル */
		public Bitmap thumbnail;
	}
}
