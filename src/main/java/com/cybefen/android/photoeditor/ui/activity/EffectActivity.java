/*
 * Edits an ordered chain of effects for a picture and shows it as a list. The first row is a
 * thumbnail of the original, each later row shows the thumbnail after all effects up to it, and an
 * add row appears while there are fewer than EFFECT_MAX effects. editedEffects holds the effects
 * in order, and refreshList rebuilds list from it, so row i (for i of 1 or more) holds effect i -
 * 1. Tapping an effect row opens EffectEditActivity and the add row opens EffectListActivity.
 * Their results change editedEffects and trigger a rebuild. OK returns the whole list under
 * "effects".
 */
package com.cybefen.android.photoeditor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybefen.android.photoeditor.R;
import com.cybefen.android.photoeditor.effect.EffectManager;
import com.cybefen.android.photoeditor.effect.EffectParam;
import com.cybefen.android.photoeditor.model.PictureInfo;
import com.cybefen.android.photoeditor.ui.dialog.ProcessingDialog;

import java.util.ArrayList;
import java.util.List;

public class EffectActivity extends AdActivity {

    private static final int REQUEST_LIST = 0;

    private static final int REQUEST_EDIT = 2;

    /**
     * The add row is shown only while there are fewer than this many effects. onActivityResult
     * itself does not check the limit.
     */
    private static final int EFFECT_MAX = 5;

    /**
     * The long side of each thumbnail, in pixels.
     */
    private static final int BITMAP_SIZE = 160;

    private PictureInfo pictureInfo;

    private enum RowDataTypes {
        ORIGINAL,
        EFFECT,
        ADD_BUTTON,
    }

    /**
     * bitmap is null for ADD_BUTTON rows, and effect is null for ORIGINAL and ADD_BUTTON rows.
     */
    private class RowData {
        public RowDataTypes type;
        public Bitmap bitmap;
        public CharSequence effectName;
        public EffectParam effect;
    }

    private List<RowData> list;

    private ListAdapter listAdapter;

    private class ListAdapter extends ArrayAdapter<RowData> {

        private LayoutInflater inflater;

        /**
         * コンストラクタ。<br>
         *
         * @param context コンテキスト
         * @param textViewResourceId 行レイアウトのリソースID
         * @param objects  データ
         */
        public ListAdapter(final Context context, final int textViewResourceId, final List<RowData> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * 画面表示処理。<br>
         *
         * @param pos 対象ロウ番号
         * @param view 再利用するView
         * @param parent 親ViewGroup
         *
         * @return 表示View
         */
        @Override
        public View getView(final int pos, View view, ViewGroup parent)
        {
            // Recycled rows may have shown another row type, which is why each case sets the
            // visibility of its views again.
            View row;
            if (view != null) {
                row = view;
            } else {
                row = inflater.inflate(R.layout.list_item_effect, null);
            }
            RowData item = list.get(pos);
            switch (item.type) {
            case ORIGINAL:
                row.findViewById(R.id.preview).setVisibility(View.VISIBLE);
                row.findViewById(R.id.addButton).setVisibility(View.GONE);
                row.findViewById(R.id.numberView).setVisibility(View.INVISIBLE);
                row.findViewById(R.id.deleteImageView).setVisibility(View.INVISIBLE);
                ((TextView) row.findViewById(R.id.effectNameView)).setText(getText(R.string.orignal_picture));
                ((ImageView) row.findViewById(R.id.imageView)).setImageBitmap(item.bitmap);
                break;
            case EFFECT:
                row.findViewById(R.id.preview).setVisibility(View.VISIBLE);
                row.findViewById(R.id.addButton).setVisibility(View.GONE);
                row.findViewById(R.id.numberView).setVisibility(View.VISIBLE);
                row.findViewById(R.id.deleteImageView).setVisibility(View.VISIBLE);
                ((TextView) row.findViewById(R.id.numberView)).setText(String.format("%d", pos));
                ((TextView) row.findViewById(R.id.effectNameView)).setText(item.effectName);
                ((ImageView) row.findViewById(R.id.imageView)).setImageBitmap(item.bitmap);
                row.findViewById(R.id.deleteImageView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pos - 1 converts the row position to the editedEffects index. The
                        // listener is rebound each time the row is bound, so pos matches the
                        // current contents.
                        editedEffects.remove(pos - 1);
                        refreshList();
                    }
                });
                break;
            case ADD_BUTTON:
                row.findViewById(R.id.preview).setVisibility(View.GONE);
                row.findViewById(R.id.addButton).setVisibility(View.VISIBLE);
                break;
            }
            return row;
        }
    }

    private ArrayList<EffectParam> editedEffects;

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The edited list is returned even if nothing changed. The caller decides what to do
            // with it.
            intent.putParcelableArrayListExtra("effects", editedEffects);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private View.OnClickListener onGoBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RowData row = list.get(position);
            switch (row.type) {
            case ORIGINAL:
                break;
            case EFFECT:
                ArrayList<EffectParam> prevEffects = new ArrayList<EffectParam>();
                // Gathers the effects in rows 1 to position - 1, which are the effects before the
                // tapped one, so the editor can preview on the same base image. For example,
                // tapping row 3 passes the effects from rows 1 and 2.
                for (int i = 1; i < position; i++) {
                    prevEffects.add(list.get(i).effect);
                }
                Intent intent = new Intent(EffectActivity.this, EffectEditActivity.class);
                intent.putExtra("pictureInfo", pictureInfo);
                intent.putParcelableArrayListExtra("prevEffects", prevEffects);
                intent.putExtra("effectId", row.effect.effectId);
                intent.putExtra("currentEffect", row.effect);
                // The editor sends this index back, and onActivityResult uses it to replace or
                // delete the effect at that index.
                intent.putExtra("listIndex", position - 1);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case ADD_BUTTON:
                prevEffects = new ArrayList<EffectParam>();
                // Skips row 0 and the last row. The last row is the add row, because this case is
                // reached only when that row exists, so every current effect is passed.
                for (int i = 1; i < list.size() - 1; i++) {
                    prevEffects.add(list.get(i).effect);
                }
                intent = new Intent(EffectActivity.this, EffectListActivity.class);
                intent.putExtra("pictureInfo", pictureInfo);
                intent.putParcelableArrayListExtra("prevEffects", prevEffects);
                startActivityForResult(intent, REQUEST_LIST);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_effect);
        initAd();
        setTitle(R.string.effect);
        pictureInfo = getIntent().getParcelableExtra("pictureInfo");
        // A new list is built, so the effects inside pictureInfo are not changed by this activity.
        // Changes reach the caller only through the "effects" result.
        editedEffects = new ArrayList<EffectParam>();
        if (pictureInfo.getEffects() != null) {
            for (EffectParam v : pictureInfo.getEffects()) {
                editedEffects.add(v);
            }
        }
        findViewById(R.id.ok).setOnClickListener(onOkClickListener);
        findViewById(R.id.goback).setOnClickListener(onGoBackClickListener);
        list = new ArrayList<RowData>();
        listAdapter = new ListAdapter(this, R.layout.list_item_effect, list);
        ((ListView) findViewById(R.id.effects)).setOnItemClickListener(onListItemClickListener);
        refreshList();
    }

    /**
     * エフェクトリストを再表示します。<br>
     * 各エフェクトは直前までのエフェクトを適用した画像に重ねて適用されます。<br>
     */
    private void refreshList() {
        // Detached while the background work rebuilds the list, so no layout reads it half built.
        ((ListView) findViewById(R.id.effects)).setAdapter(null);
        ProcessingDialog dlg = new ProcessingDialog(this);
        dlg.show(getText(R.string.processing), new ProcessingDialog.BackgroundWork() {
            @Override
            public void execute() {
                list.clear();
                // For example, a 1200×900 trimmed area gives 900 × 160 / 1200 = 120, so the
                // thumbnail is 160×120. Integer division rounds down.
                int calcY = pictureInfo.getTrimShortSide() * BITMAP_SIZE / pictureInfo.getTrimLongSide();
                Bitmap bitmap = pictureInfo.createResizedImage(EffectActivity.this, BITMAP_SIZE, calcY, null);
                RowData row = new RowData();
                row.type = RowDataTypes.ORIGINAL;
                row.bitmap = bitmap;
                list.add(row);
                for (EffectParam v : editedEffects) {
                    // Each effect is applied in place to a fresh copy of the previous row's
                    // bitmap. Each row keeps its own image, and the effects add up down the list.
                    bitmap = bitmap.copy(bitmap.getConfig(), true);
                    EffectManager.apply(EffectActivity.this, bitmap, v);
                    row = new RowData();
                    row.type = RowDataTypes.EFFECT;
                    row.bitmap = bitmap;
                    row.effectName = EffectManager.getEffectName(EffectActivity.this, v.effectId);
                    row.effect = v;
                    list.add(row);
                }
                // A size below EFFECT_MAX + 1 means fewer than EFFECT_MAX effects, because the
                // list also holds the original row.
                if (list.size() < EFFECT_MAX + 1) {
                    row = new RowData();
                    row.type = RowDataTypes.ADD_BUTTON;
                    list.add(row);
                }
            }
            @Override
            public void onFinished() {
                // The adapter is attached again only after the background rebuild has finished.
                ((ListView) findViewById(R.id.effects)).setAdapter(listAdapter);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST && resultCode == RESULT_OK) {
            // A newly chosen effect is always added to the end of the chain.
            EffectParam effect = data.getParcelableExtra("effect");
            editedEffects.add(effect);
            refreshList();
        }
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            int listIndex = data.getIntExtra("listIndex", -1);
            EffectParam effect = data.getParcelableExtra("effect");
            editedEffects.remove(listIndex);
            // A null effect from the editor means the effect was deleted. It is removed and not
            // put back. Otherwise the new effect replaces the old one at the same index, so the
            // order is kept.
            if (effect != null) {
                editedEffects.add(listIndex, effect);
            }
            refreshList();
        }
    }

}
