/*
 * Renders one or more strings into a text label bitmap and pads the bitmap to power-of-two
 * dimensions. createStrImage reads colours, alignment and style flags from iAttr and measures each
 * string (horizontally as rows, or character by character in vertical columns). It then sizes and
 * allocates the bitmap, draws the background and border, and calls drawText once for an optional
 * white halo and once for the text itself. The static marginLeft and marginTop fields carry the
 * layout margins from createStrImage into drawText, so they must be set before drawText runs.
 */
package jp.co.draralor.libs.vmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

public class SubFunc {

	private static final int COLOR_IDX_TRANS = 31;
	private static final int COLOR_IDX_WHITE = 24;
	private static final int FRAME_MARGIN = 4;
	private static final int H_MARGIN_LEFT = 4;
	private static final int H_MARGIN_TOP  = 0;
	private static final int V_MARGIN_LEFT = 0;
	private static final int V_MARGIN_TOP  = 0;

	/**
	 * Set on every createStrImage call from iRenderType and read by drawText, so they hold the
	 * margins of the most recent call.
	 */
	private static int marginLeft;
	private static int marginTop ;

	public SubFunc() {
	}

	/**
	 * 文字列からBitmapイメージを作成する のアノテーション作成の処理
	 * 
	 * @param str
	 *            String[] 画像内容
	 * @param iAttr
	 *            short[] アノテーション属性
	 * @param fontsize
	 *            float アノテーションサイズ
	 * @param bmpSize
	 *            int[] 戻り値 画像サイズ
	 * @param header
	 *            int[] 未使用
	 * @param bmpSizeSub
	 *            int[] 戻り値 文字列サイズ
	 * @return Bitmap Bimapオブジェクト
	 */
	public static Bitmap createStrImage(String[] str, short[] iAttr, float fontsize, int[] bmpSize,
			int[] header, int[] bmpSizeSub) {

		// iAttr needs at least seven entries: border, background, text and outside colour indices,
		// render type, alignment code and style bits.
		short border_col = iAttr[0];
		short back_col = iAttr[1];
		short string_col = iAttr[2];
		short outside_col = iAttr[3];
		short iRenderType = iAttr[4];
		// 文字列描画サイドコーナーの設定
		short strHCenter = (short) (iAttr[5] / 10);
		// Tens digit gives horizontal alignment and units digit gives vertical; for example, 23
		// gives strHCenter 2 (centre) and strVCenter 3 (bottom/right).
		short strVCenter = (short) (iAttr[5] % 10);
		// 太字＆斜体設定
		float fBold;
		// fMoji keeps the bold stroke width so the white halo can be drawn fMoji + 5 wide: 5 for
		// normal text, 8 for bold.
		float fMoji = 0.0f;
		if (((iAttr[6] & 0x0001)) != 0) {
			fBold = 3.0f;
			fMoji = fBold;
		} else {
			fBold = 0.0f;
		}
		boolean fItalic;
		if (((iAttr[6] & 0x0002)) != 0) {
			fItalic = true;
		} else
			fItalic = false;
		// 下線設定
		boolean fUnderLine;
		if (((iAttr[6] & 0x0004)) != 0) {
			fUnderLine = true;
		} else
			fUnderLine = false;

		Paint clPaint = new Paint();
		clPaint.setTypeface(Typeface.DEFAULT);
		clPaint.setTextSize(fontsize);
		if (fBold > 0.0f) {
			clPaint.setStrokeWidth(fBold);
			clPaint.setStyle(Style.FILL_AND_STROKE);
			clPaint.setFakeBoldText(true);
		}
		if (fItalic)
			clPaint.setTextSkewX(-0.25f);
		if (fUnderLine)
			clPaint.setUnderlineText(true);

		// Type 1 lays each string out as a horizontal row; any other value stacks each string's
		// characters into a vertical column.
		if (iRenderType == 1) {
			marginLeft = H_MARGIN_LEFT;
			marginTop = H_MARGIN_TOP;
		} else {
			marginLeft = V_MARGIN_LEFT;
			marginTop = V_MARGIN_TOP;
		}

		FontMetrics clFontMetrics = clPaint.getFontMetrics();

		int iSizeX = 0;
		int iSizeY = 0;
		int[] iSizeXStr = new int[str.length];
		int[] iSizeYStr = new int[str.length];
		int[][] iSizeXChr = new int[str.length][];
		int[][] iSizeYChr = new int[str.length][];

		// 画像サイズの取得
		for (int i = 0; i < str.length; i++) {
			float fExtra = 0.0f;
			iSizeXChr[i] = new int[str[i].length()];
			iSizeYChr[i] = new int[str[i].length()];
			// Vertical: a column is as wide as its widest character and as tall as the sum of one
			// ascent per character. Columns sit side by side, so total width sums and total height
			// takes the tallest.
			if (iRenderType != 1) {
				iSizeXStr[i] = 0;
				iSizeYStr[i] = 0;
				for (int j = 0; j < str[i].length(); j++) {
					iSizeXChr[i][j] = (int) clPaint.measureText("" + str[i].charAt(j));
					iSizeYChr[i][j] = (int) (-clFontMetrics.ascent + fExtra);
					if (iSizeXStr[i] < iSizeXChr[i][j])
						iSizeXStr[i] = iSizeXChr[i][j];
					iSizeYStr[i] += iSizeYChr[i][j];
				}
				iSizeX += iSizeXStr[i];
				if (iSizeY < iSizeYStr[i])
					iSizeY = iSizeYStr[i];
			} else {
				// Horizontal: rows stack, so width takes the widest row and height sums one ascent
				// per row; for example, rows 50 and 80 wide with ascent -20 give 80 by 40.
				iSizeXStr[i] = (int) (clPaint.measureText(str[i]));
				iSizeYStr[i] = (int) (-clFontMetrics.ascent + marginTop);
				if (iSizeX < iSizeXStr[i])
					iSizeX = iSizeXStr[i];
				iSizeY += iSizeYStr[i];
			}
		}

		// Adds the left margin and a frame margin on each side; continuing the example, 80 by 40
		// becomes 92 by 48 and AlignPow2 pads this to 128 by 64.
		iSizeX += (marginLeft + FRAME_MARGIN * 2);
		iSizeY += (marginTop + FRAME_MARGIN * 2);

		// ２＾ｎに合わせる
		bmpSize[0] = AlignPow2(iSizeX);
		bmpSize[1] = AlignPow2(iSizeY);
		// Bitmapデータの作成
		bmpSizeSub[0] = iSizeX;
		bmpSizeSub[1] = iSizeY;
		// bmpSize holds the padded size and bmpSizeSub the unpadded content size, so a caller can
		// crop the used area from the texture.
		Bitmap pBitmap = Bitmap.createBitmap(bmpSize[0], bmpSize[1], Config.ARGB_8888);

		// 文字列の描画
		Canvas clCanvas = new Canvas(pBitmap);
		// 寄せ位置 1:左(上)よせ 2:真中よせ 3:右(下)よせ
		float refX = (strHCenter - 1) * 0.5f;
		float refY = (strVCenter - 1) * 0.5f;
		// Left/top alignment starts at 0; otherwise the padding is split by refX (0.5 centre, 1
		// right), minus 2. In the example, centred gives (128-92)*0.5-2 = 16. base_y is a
		// baseline, hence the -ascent.
		float base_x = (strHCenter == 1) ? 0.0f : (bmpSize[0] - iSizeX) * refX - 2;
		float base_y = (strVCenter == 1) ? -clFontMetrics.ascent : (bmpSize[1] - iSizeY) * refY - clFontMetrics.ascent - 2;

		// 外枠・背景
		Rect clRect = new Rect((int) (base_x + marginLeft), (int) (base_y + marginTop + clFontMetrics.ascent),
				(int) (base_x + iSizeX), (int) (base_y + clFontMetrics.ascent + iSizeY));
		// Adding ascent back to base_y turns the baseline into the top edge, so the rectangle
		// covers the content area from the margins to iSizeX by iSizeY.
		clPaint.setAntiAlias(true);
		// Color.argb(0,0,0,0) is 0, so the background is filled unless back_col is 0; the style is
		// restored afterwards for the text.
		if (back_col != Color.argb(0, 0, 0, 0)) {
			clPaint.setColor(VMapLib.getIntColor(back_col));
			clPaint.setStyle(Style.FILL);
			clCanvas.drawRect(clRect, clPaint);
			clPaint.setStyle(Style.FILL_AND_STROKE);
		}
		// 枠を描画する場合
		if (border_col != COLOR_IDX_TRANS && border_col != 0) {
			// The border is skipped for index COLOR_IDX_TRANS or 0; stroke width and style are
			// reset afterwards so the text keeps its bold stroke.
			clPaint.setColor(VMapLib.getIntColor(border_col));
			clPaint.setStrokeWidth(FRAME_MARGIN - 1);
			clPaint.setStyle(Style.STROKE);
			clCanvas.drawRect(clRect, clPaint);
			clPaint.setStrokeWidth(fBold);
			clPaint.setStyle(Style.FILL_AND_STROKE);
		}

		// 外側
		if (outside_col == COLOR_IDX_WHITE) {
			// The halo is drawn first as a wide white stroke, so the coloured text drawn next
			// covers its centre and leaves a white outline.
			clPaint.setStrokeWidth(fMoji + 5.0f);
			clPaint.setStyle(Style.STROKE);
			clPaint.setColor(Color.WHITE);
			drawText(clCanvas, clPaint, str, iRenderType, strHCenter, strVCenter, iSizeXStr, iSizeYStr, iSizeYChr,
					iSizeXChr, bmpSize, iSizeX, iSizeY, base_x, base_y, refX, refY);
			clPaint.setStrokeWidth(fMoji);
			clPaint.setStyle(Style.FILL_AND_STROKE);
		}

		// 文字列の描画
		clPaint.setColor(VMapLib.getIntColor(string_col));
		// Drawn last, so it sits above the background, border and halo.
		drawText(clCanvas, clPaint, str, iRenderType, strHCenter, strVCenter, iSizeXStr, iSizeYStr, iSizeYChr,
				iSizeXChr, bmpSize, iSizeX, iSizeY, base_x, base_y, refX, refY);

		return pBitmap;
	}

	/**
	 * 実際の文字描画
	 * 
	 * @param clCanvas
	 *            Canvas Canvasオブジェクト
	 * @param clPaint
	 *            Paint Paintオブジェクト
	 * @param str
	 *            String[] 文字列
	 * @param iRenderType
	 *            int 描画タイプ 1:横 それ以外:縦
	 * @param strHCenter
	 *            int 横寄せ
	 * @param strVCenter
	 *            int 縦寄せ
	 * @param iSizeXStr
	 *            int[] 横幅
	 * @param iSizeYStr
	 *            int[] 縦幅
	 * @param iSizeYChr
	 *            int[][] 文字の縦幅
	 * @param iSizeXChr
	 *            int[][] 文字の横幅
	 * @param bmpSub
	 *            int[] サイズ
	 * @param iSizeX
	 *            int 横幅
	 * @param iSizeY
	 *            int 縦幅
	 * @param base_x
	 *            float 横開始位置
	 * @param base_y
	 *            float 縦開始位置
	 * @param refX
	 *            float 横調整パラメータ
	 * @param refY
	 *            float 縦調整パラメータ
	 */
	private static void drawText(Canvas clCanvas, Paint clPaint, String[] str, int iRenderType, int strHCenter,
			int strVCenter, int[] iSizeXStr, int[] iSizeYStr, int[][] iSizeYChr, int[][] iSizeXChr, int[] bmpSub,
			int iSizeX, int iSizeY, float base_x, float base_y, float refX, float refY) {

		// Horizontal rows share one x and move down by each row's measured height; drawText must
		// use the sizes computed by createStrImage for the same strings.
		if (iRenderType == 1) {
			// 横の場合
			float y = marginTop + FRAME_MARGIN;
			for (int i = 0; i < str.length; i++) {
				// 描画
				clCanvas.drawText(str[i], base_x + marginLeft + FRAME_MARGIN, base_y + marginTop + y, clPaint);
				// 次の描画位置を決める
				y += iSizeYStr[i];
			}
		} else {
			// 縦の場合
			float x = marginLeft + (strHCenter != 1 ? 2 : FRAME_MARGIN);
			// Each column restarts y at the top and moves right by its own width after its
			// characters are drawn.
			for (int i = 0; i < str.length; i++) {
				// The -2 matches the -2 in base_y for non-top alignment; vertical drawing adds its
				// own alignment offset per character instead of using base_x and base_y.
				float y = marginTop + (strVCenter != 1 ? -2 : 0);
				for (int j = 0; j < str[i].length(); j++) {
					// y advances before drawing because drawText places the baseline, so the first
					// character sits one ascent below the top; each character is centred in its
					// column by half the width difference.
					y += iSizeYChr[i][j];
					// 描画
					clCanvas.drawText("" + str[i].charAt(j), x + (iSizeXStr[i] - iSizeXChr[i][j]) / 2 + (bmpSub[0] - iSizeX)
							* refX, y + (bmpSub[1] - iSizeY) * refY, clPaint);
				}
				// 次の描画位置を決める
				x += iSizeXStr[i];
			}
		}
	}

	/**
	 * Rounds up to the next power of two. Powers of two, and 0, return unchanged because (i-1)&i
	 * is 0.
	 */
	public static int AlignPow2(int i) {
		if ((i - 1 & i) == 0) {
			return i;
		}
		// Shifts right until one bit remains, then returns one position higher; for example, 100
		// reaches 1 after six shifts, so idx is 6 and the result is 1<<7 = 128.
		for (int idx = 0; idx < 32; idx++) {
			if (i == 1) {
				return 1 << idx + 1;
			}
			i >>= 1;
		}
		return i;
	}
}
