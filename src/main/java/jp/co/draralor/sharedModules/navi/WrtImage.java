/*
 * Translates guidance codes into drawable resource IDs for the navigation screens: numeric course
 * codes become turn arrows, text-direction names from the guide HTML become small inline icons,
 * and fixed images serve for start, goal, padding and the demo button. All methods are static and
 * keep no state. Unknown inputs fall back to navi_style01_x or navi_style01_txic_x instead of
 * failing.
 */
package jp.co.draralor.sharedModules.navi;

import jp.co.draralor.walknavi.vmap.R;

/*******************************************************************************
 * ROUTEイメージ表示
 ******************************************************************************/
public class WrtImage {
    /**
     * diretcourseをアイコン化
     *
     * @param directcourse diretcourse
     * @return アイコン画resource ID
     */
    protected static int getNaviCourseImage(final int directcourse) {
        // Route display goes through here, so course 71 shows the straight-ahead image, for
        // example getNaviCourseImage(71) calls getImageByCourse(70) and gets navi_style01_f; the
        // separate 71 case in getImageByCourse is reached only by calling that method directly.
        int dcourse = directcourse;
        // コース71は70と同じ画像を使う
        if (directcourse == 71) {
            dcourse = 70;
        }
        return getImageByCourse(dcourse);
    }

    /**
     * 案内ガイドリストテキストイメージ
     *
     * @param pos 画像名
     * @return テキストイメージ
     */
    protected static int getTextDirImageId(final String pos) {
        // Matching is exact but case-insensitive, so "TXIC_L" selects the left icon while
        // "txic_lx" falls back to txic_x; pos must be non-null because equalsIgnoreCase is called
        // on it.
        int img = R.drawable.navi_style01_txic_x;
        if (pos.equalsIgnoreCase("txic_mk")) {
            img = R.drawable.navi_style01_txic_mk;
        } else if (pos.equalsIgnoreCase("txic_f")) {
            img = R.drawable.navi_style01_txic_f;
        } else if (pos.equalsIgnoreCase("txic_lf")) {
            img = R.drawable.navi_style01_txic_lf;
        } else if (pos.equalsIgnoreCase("txic_l")) {
            img = R.drawable.navi_style01_txic_l;
        } else if (pos.equalsIgnoreCase("txic_lb")) {
            img = R.drawable.navi_style01_txic_lb;
        } else if (pos.equalsIgnoreCase("txic_rf")) {
            img = R.drawable.navi_style01_txic_rf;
        } else if (pos.equalsIgnoreCase("txic_r")) {
            img = R.drawable.navi_style01_txic_r;
        } else if (pos.equalsIgnoreCase("txic_rb")) {
            img = R.drawable.navi_style01_txic_rb;
        } else if (pos.equalsIgnoreCase("txic_b")) {
            // txic_b gets the same fallback icon as an unknown name.
            img = R.drawable.navi_style01_txic_x;
        }
        return img;
    }

    /**
     * ナビを開始、ナビを停了する状態による設置ボタンイメージ
     *
     * @param icon ナビを開始、ナビを停了する状態
     * @return 設置ボタンイメージ id
     */
    protected static int getDemoImage(final boolean icon) {
        // true selects the start button image and false selects the stop image.
        int img = R.drawable.navi_btn_demo_stop;
        if (icon) {
            img = R.drawable.navi_btn_demo_start;
        }
        return img;
    }

    /**
     * ゴールマークイメージ
     *
     * @return イメージ id
     */
    protected static int getGoalLabelImage() {
        int img = R.drawable.mappoint_style01_empty_goal;
        return img;
    }

    /**
     * 拡張：ガイド表示のイメージ対応テーブル maybe it needs implement
     *
     * @param beforeImageId original ガイドイメージ
     * @return 変更後ガイドイメージ
     */
    protected static int getHighlightImageByImageId(final int beforeImageId) {
        // Ignores beforeImageId and returns navi_style01_x for every input, as
        // getPassedImageByImageId does.
        int img = R.drawable.navi_style01_x;
        return img;
    }

    /**
     * directcourse ⇒ イメージid 変換のぺージ
     *
     * @param directcourse 前端画角
     * @return イメージ id
     */
    protected static int getImageByCourse(final int directcourse) {
        // Codes missing from the switch, including 0 and negative values, give navi_style01_x, so
        // every input returns a drawable id.
        int img = 0;
        switch (directcourse) {
            case 76:// 左方向
                img = R.drawable.navi_style01_l;
                break;
            case 82:// 右方向
                img = R.drawable.navi_style01_r;
                break;
            case 108:// 左スグ方向
                img = R.drawable.navi_style01_lf;
                break;
            case 114:// 右スグ方向
                img = R.drawable.navi_style01_rf;
                break;
            case 117:// 背後左方向
                img = R.drawable.navi_style01_lb;
                break;
            case 118:// 背後右方向
                img = R.drawable.navi_style01_rb;
                break;
            case 71:
                img = R.drawable.navi_style01_g;
                break;
            case 70:// 直進方向
                img = R.drawable.navi_style01_f;
                break;
            case 49: // 左折後右折
                img = R.drawable.navi_style01_lr;
                break;
            case 50: // 右折後左折
                img = R.drawable.navi_style01_rl;
                break;
            default:
                img = R.drawable.navi_style01_x;
                break;
        }
        return img;
    }

    /**
     * 案内ガイドリストPadding図表
     *
     * @return 図表
     */
    protected static int getPaddingImage() {
        int img = R.drawable.navi_style01_padding;
        return img;
    }

    /**
     * 拡張：ガイド表示のイメージ対応テーブル maybe it needs implement
     *
     * @param beforeImageId original ガイドイメージ
     * @return 変更後ガイドイメージ
     */
    protected static int getPassedImageByImageId(final int beforeImageId) {
        int img = R.drawable.navi_style01_x;
        return img;
    }

    /**
     * スタート点マーク
     *
     * @return イメージ id
     */
    protected static int getStartLabelImage() {
        int img = R.drawable.mappoint_style01_empty_start;
        return img;
    }
}
