/*
 * Maps a line type code and an optional line name to the drawable used as that line's icon label.
 * Codes "A" and "J" each map to one fixed label. Code "B" matches operator names by substring and
 * code "C" matches whole subway line names exactly. Any code without a match falls back to the
 * generic station icon.
 */
package jp.co.draralor.walknavi.routesearch;

import jp.co.draralor.walknavi.vmap.R;

class ResourceFactory {
    /**
     * lineType must not be null, because a switch on a null String throws NullPointerException.
     * lineName may be null, and for codes "B" and "C" a null name yields the fallback icon.
     */
    static int getTrainIcon(String lineType, String lineName) {
        int result;
        switch (lineType) {
            case "A":
                result = R.drawable.label_jr;
                break;
            case "B": //　私鉄
                // The checks run in order and the first contained name wins, so a line name that
                // contains two operator names gets the label that is tested first.
                if (lineName != null) {
                    if (lineName.contains("阪急"))
                        return R.drawable.label_private_hankyu;
                    if (lineName.contains("阪神"))
                        return R.drawable.label_private_hanshin;
                    if (lineName.contains("京阪"))
                        return R.drawable.label_private_keihan;
                    if (lineName.contains("京急"))
                        return R.drawable.label_private_keikyu;
                    if (lineName.contains("京王"))
                        return R.drawable.label_private_keio;
                    if (lineName.contains("京成"))
                        return R.drawable.label_private_keisei;
                    if (lineName.contains("近鉄"))
                        return R.drawable.label_private_kintetsu;
                    if (lineName.contains("名鉄"))
                        return R.drawable.label_private_meitetsu;
                    if (lineName.contains("南海"))
                        return R.drawable.label_private_nankai;
                    if (lineName.contains("小田急"))
                        return R.drawable.label_private_odakyu;
                    if (lineName.contains("西武"))
                        return R.drawable.label_private_seibu;
                    if (lineName.contains("西鉄"))
                        return R.drawable.label_private_seitetsu;
                    if (lineName.contains("相鉄"))
                        return R.drawable.label_private_sotetsu;
                    if (lineName.contains("東武"))
                        return R.drawable.label_private_tobu;
                    if (lineName.contains("東急"))
                        return R.drawable.label_private_tokyu;
                }
                result = R.drawable.sgr_style01_sgr_station;
                break;
            case "C": // 地下鉄
                if (lineName != null) {
                    // Only exact matches count here; any other spelling of a line name falls
                    // through to the station icon.
                    switch (lineName) {
                        case "東京メトロ丸ノ内線":
                            return R.drawable.label_metro_marunouchi;
                        case "東京メトロ千代田線":
                            return R.drawable.label_metro_chiyoda;
                        case "東京メトロ副都心線":
                            return R.drawable.label_metro_hukutoshin;
                        case "東京メトロ半蔵門線":
                            return R.drawable.label_metro_hanzomon;
                        case "都営三田線":
                            return R.drawable.label_metro_mita;
                        case "都営新宿線":
                            return R.drawable.label_metro_shinjuku;
                        case "都営浅草線":
                            return R.drawable.label_metro_asakusa;
                        case "東京メトロ日比谷線":
                            return R.drawable.label_metro_hibiya;
                        case "東京メトロ有楽町線":
                            return R.drawable.label_metro_yurakucho;
                        case "都営大江戸線":
                            return R.drawable.label_metro_oedo;
                        case "東京メトロ南北線":
                            return R.drawable.label_metro_namboku;
                        case "東京メトロ東西線":
                            return R.drawable.label_metro_tozai;
                        case "東京メトロ銀座線":
                            return R.drawable.label_metro_ginza;
                    }
                }
                result = R.drawable.sgr_style01_sgr_station;
                break;
            case "J":
                result = R.drawable.label_shinkansen;
                break;
            default:
                // Unknown codes, including lower-case forms of the known letters, get the generic
                // station icon, because the comparison is case-sensitive.
                result = R.drawable.sgr_style01_sgr_station;
        }
        return result;
    }
}
