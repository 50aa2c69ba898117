/*
 * Builds a four-row keypad in code: a display row spanning all four columns sits above three rows
 * of digit, clear and backspace buttons. All buttons share one click listener that edits the typed
 * digits held in str and caps the value at PictureInfo.MAX_SIZE. Each edit repaints the display as
 * a "long x short" pair. The caller is expected to call show first, which stores the aspect ratio
 * and trim size used to derive the short side and clears the entry. getLongSide and getShortSide
 * parse the current entry, so isEmpty should be checked before either is called.
 */
package com.cybefen.android.photoeditor.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cybefen.android.photoeditor.model.AspectRatio;
import com.cybefen.android.photoeditor.model.PictureInfo;

/**
 * 数字キーパッドView
 *
 */
public class NumPadView extends TableLayout {
	/** WC */
	private final int WC = LayoutParams.WRAP_CONTENT;
	/** FP */
	private final int FP = LayoutParams.MATCH_PARENT;
    /** 入力された文字を保持します。 */
    private String str = "";
    /** 入力された文字用表示ビュー */
    private TextView amountView;
	/** 比率 */
	private int aspectRatio;
	/** 変更が加わりようの長辺 */
	private int trimLongSide;
	/** 変更が加わりようの短辺 */
	private int trimShortSide;

    public NumPadView(Context context) {
        super(context);
    }

    /**
     * コンストラクタです。ボタンのカスタマイズを行います。
     * @param context コンテキスト
     * @param attrs {@link AttributeSet}
     */
    public NumPadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ボタン作成フォーマッタ
        TableRow.LayoutParams btnLp = new TableRow.LayoutParams();
        // Sizes are given in dp and turned into pixels by dip, e.g. 70 dp at density 2.0 gives 140
        // px.
        btnLp.width = dip(70);
        btnLp.height = dip(60);
        TableRow.LayoutParams actionLp = new TableRow.LayoutParams();
        actionLp.width = dip(70);
        actionLp.height = dip(60);
        actionLp.span = 2;

        // 文字入力したものを確認するview作成
        this.amountView = new TextView(context, attrs);
        // This initial text shows until show or the first key press calls showAmount.
        this.amountView.setText("9999");
        this.amountView.setTextSize(40);
        amountView.setPadding(dip(10), 0, dip(10), 0);
        amountView.setGravity(Gravity.CENTER);
        amountView.setTextColor(Color.WHITE);

        // レイアウト作成
        TableRow.LayoutParams amountLp = new TableRow.LayoutParams();
        amountLp.height = dip(60);
        // A span of four lets the display stretch across all four button columns below it.
        amountLp.span = 4;
        TableRow amountRow = new TableRow(context, attrs);
        amountRow.addView(amountView, amountLp);
        TableRow button7row = new TableRow(context, attrs);
        // The shared listener dispatches on the button's label, so the label text is also the key
        // code: changing a label changes what the key does.
        button7row.addView(createNumButton(context, attrs, "7"), btnLp);
        button7row.addView(createNumButton(context, attrs, "8"), btnLp);
        button7row.addView(createNumButton(context, attrs, "9"), btnLp);
        button7row.addView(createNumButton(context, attrs, "C"), btnLp);

        TableRow button4row = new TableRow(context, attrs);
        button4row.addView(createNumButton(context, attrs, "4"), btnLp);
        button4row.addView(createNumButton(context, attrs, "5"), btnLp);
        button4row.addView(createNumButton(context, attrs, "6"), btnLp);
        button4row.addView(createNumButton(context, attrs, "BS"), btnLp);

        TableRow button1row = new TableRow(context, attrs);
        button1row.addView(createNumButton(context, attrs, "1"), btnLp);
        button1row.addView(createNumButton(context, attrs, "2"), btnLp);
        button1row.addView(createNumButton(context, attrs, "3"), btnLp);
        button1row.addView(createNumButton(context, attrs, "0"), btnLp);

        // Rows are added top to bottom: display, 7-8-9-C, 4-5-6-BS, 1-2-3-0, each as wide as the
        // parent.
        addView(amountRow, new TableLayout.LayoutParams(FP, WC));
        addView(button7row, new TableLayout.LayoutParams(FP, WC));
        addView(button4row, new TableLayout.LayoutParams(FP, WC));
        addView(button1row, new TableLayout.LayoutParams(FP, WC));
    }

    /**
     * テンキー用ボタンを生成します。
     * @param content ボタンの文字
     * @return {@link Button}
     */
    private Button createNumButton(Context context, AttributeSet attrs, 
									String content){
        Button button = new Button(context, attrs);
        button.setText(content);
        button.setOnClickListener(numPadClickListner);
        button.setTextSize(20);
        return button;
    }

    /**
     * テンキー用ボタンのクリックリスナー
     */
    private OnClickListener numPadClickListner = new OnClickListener(){
        @Override
        public void onClick(View v){
            // Labels other than the ten digits, BS and C fall through all three checks and change
            // nothing.
            String key = ((Button)v).getText().toString();

            // 標準ボタン文字列追加
            if("0".equals(key) || "1".equals(key) || "2".equals(key)
                                || "3".equals(key) || "4".equals(key) 
                                || "5".equals(key) || "6".equals(key)
                                || "7".equals(key) || "8".equals(key)
                                || "9".equals(key)){
				//値取得
				int result = Integer.valueOf(str + key);
				//1280を超える場合はreturn
				if(result > PictureInfo.MAX_SIZE) {
					// Returning before str is assigned keeps the previous entry, so a digit that
					// would push the value past PictureInfo.MAX_SIZE is ignored. The round trip
					// through an int drops leading zeros: "" plus "0" gives "0", then "0" plus "5"
					// gives "5".
					return;
				}
				// Stringとして扱う
				str = String.valueOf(result);
				//画面上にも表示
				showAmount();
            }
            // BSボタン押した場合の処理
            if("BS".equals(key)){
                // Backspace drops the last digit, e.g. "128" becomes "12". On an empty entry str
                // is left as it is and only the display is repainted.
                if(str != null && str.length() > 0){
                    str = str.substring(0, str.length()-1);
                }
                // Once the last digit is removed, str is empty and showAmount blanks the display
                // instead of parsing it.
                showAmount();
            }
            // Cボタンを押した場合の処理
            if("C".equals(key)){
                // After clearing, isEmpty reports true and the display goes blank.
                str = "";
                showAmount();
            }
        }
    };

    /**
     * dp値をpx値に変換します。
     * @param dp 変換したいdp値
     * @return px値
     */
    private int dip(float dp){
        // The cast truncates rather than rounds, e.g. 60 dp at density 1.5 gives 90 px.
        float d = getContext().getResources().getDisplayMetrics().density;
        return (int) (d * dp);
    }

    /**
     * 数値をamountView部分に表示させます。
     */
    private void showAmount(){ 
		// The empty check must come first because getLongSide parses str, and an empty string
		// cannot be parsed as an int.
		if("".equals(str)){
			amountView.setText("");
		} else {
			int longSide = getLongSide();
			int shortSide = getShortSide();
		    // Example: an entry of 1200 with a 4:3 ratio shows "1200 x 900".
		    String txtval = String.format("%d x %d", longSide, shortSide);
			amountView.setText(txtval);
		}
    }

	/** 
	 * 画面に表示させます。<br>
	 * 文字がある場合は削除して、ボタンを押した時に
	 * 変更ができやすいようにするほうがいいと考えます。
	 * @param aspectRatio 比率
	 * @param trimLongSide 長辺
	 * @param trimShortSide 短辺
	 */
	public void show(int aspectRatio, int trimLongSide, int trimShortSide) {
		// These three values feed getShortSide, so they must be set before any digit is pressed;
		// the first repaint derives the short side from them.
		this.aspectRatio = aspectRatio;
		this.trimLongSide = trimLongSide;
		this.trimShortSide = trimShortSide;
		// Starting from an empty entry makes the first digit pressed replace the old value instead
		// of appending to it.
		str = "";
		showAmount();
	}

	/**
	 * 入力文字が空か判定します。
	 * @return 空の場合true
	 */
    public boolean isEmpty() {
		if(str == null || "".equals(str)) {
			return true;
		}
		return false;
    }

	/**
	 * 長辺
	 * @return long side
	 */
	public int getLongSide() {
		// This parses the typed digits directly, so it needs a non-empty entry.
		return Integer.valueOf(str);
	}

	/**
	 * 短辺
	 * @return short side
	 */
	public int getShortSide() {
		int longSide = getLongSide();
		int shortSide = 0;

		// The fixed ratios use integer arithmetic that truncates, e.g. 16:9 with 1280 gives 720,
		// and 4:3 with 1001 gives 750. Any other ratio value scales by the trim proportions passed
		// to show.
		switch(aspectRatio) {
			case AspectRatio.A4X3_PORTLAIT:
			case AspectRatio.A4X3_LANDSCAPE:
				shortSide = longSide * 3 / 4;
				break;
			case AspectRatio.A16X9_PORTLAIT:
			case AspectRatio.A16X9_LANDSCAPE:
				shortSide = longSide * 9 / 16;
				break;
			case AspectRatio.A1X1:
				shortSide = longSide;
				break;
			default:
				// Multiplying before dividing truncates only once: a trim of 1000 x 600 with a
				// long side of 500 gives 500 * 600 / 1000 = 300. trimLongSide must be non-zero
				// here.
				shortSide = longSide * trimShortSide / trimLongSide; 
				break;
		}
		return shortSide;
	}
}
