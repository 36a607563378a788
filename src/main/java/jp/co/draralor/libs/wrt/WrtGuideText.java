/*
 * Builds the short distance and direction phrases used in guidance. Distances are first rounded to
 * a step that grows with the distance, then turned into Japanese phrases chosen by the turn code.
 * translateRemainingDistanceText can then rewrite those phrases for English, simplified Chinese,
 * traditional Chinese or Korean by plain substring replacement.
 */
package jp.co.draralor.libs.wrt;

/**
 * ガイドテキスト生成のためのクラス
 */
public class WrtGuideText {

    /**
     * Rounds to the nearest multiple of a step: 100 from 1000, 50 from 500, 20 from 300, 10 from
     * 50, 5 from 20, and 1 below that. For example 1234 gives (1234+50)/100*100 = 1200, and 537
     * gives (537+25)/50*50 = 550. Negative values pass through unchanged because their step is 1.
     */
    protected static int roundDistance(int dist) {
        int util;

        if (dist >= 1000) {
            util = 100;
        } else if (dist >= 500) {
            util = 50;
        } else if (dist >= 300) {
            util = 20;
        } else if (dist >= 50) {
            util = 10;
        } else if (dist >= 20) {
            util = 5;
        } else {
            util = 1;
        }

        return (dist + util / 2) / util * util;
    }

    /**
     * The 30 threshold applies after rounding, so 32 rounds to 30 and already gets the short
     * "もう少し" phrase. Only a negative distance gives an empty string.
     */
    protected static String getRemainingDistanceText(int dist, int turn) {
        dist = roundDistance(dist);
        String text;
        if (dist < 0) {
            text = "";
        } else if (turn == 71) {
            if (dist > 30) {
                text = String.format("あと%dm", dist);
            } else if (dist <= 0) {
                text = "到着";
            } else {
                text = "もう少し";
            }
        } else if (turn == 70 || turn == 45) {
            if (dist > 30) {
                text = String.format("あと%dm", dist);
            } else {
                text = "もう少し";
            }
        } else {
            if (dist > 30) {
                text = String.format("%dm先", dist);
            } else {
                text = "この付近";
            }

        }

        return text;
    }

    /**
     * Switching on a null lang throws NullPointerException. Any language not listed returns the
     * Japanese text unchanged.
     */
    protected static String translateRemainingDistanceText(String lang, String orgText) {

        switch (lang) {
            case "en":
                // In English "あと" is removed, so "あと120m" becomes "120m", while "120m先" becomes
                // "120m ahead".
                orgText = orgText
                        .replace("到着", "Arrived")
                        .replace("もう少し", "A little further")
                        .replace("この付近", "Around here")
                        .replace("あと", "")
                        .replace("先", " ahead");
                break;
            case "cn":
                orgText = orgText
                        .replace("到着", "到达")
                        .replace("もう少し", "再多一点")
                        .replace("この付近", "这周围")
                        .replace("あと", "剩余")
                        .replace("先", "先");
                break;
            case "tw":
                orgText = orgText
                        .replace("到着", "到達")
                        .replace("もう少し", "再多一點")
                        .replace("この付近", "這周圍")
                        .replace("あと", "剩餘")
                        .replace("先", "先");
                break;
            case "kr":
                orgText = orgText
                        .replace("到着", "도착 함")
                        .replace("もう少し", "조금 더")
                        .replace("この付近", "여기 주위에")
                        .replace("あと", "남은")
                        .replace("先", "앞으로");
                break;
        }

        return orgText;
    }

    /**
     * Unlike the display text this has no turn code; a rounded distance of 0 or less gives "この付近".
     */
    protected static String getRemainingDistanceForVoice(int dist) {
        dist = roundDistance(dist);

        String text;
        if (dist > 30) {
            text = String.format("あと%dmくらい", dist);
        } else if (dist > 0) {
            text = "もう少し";
        } else {
            text = "この付近";
        }

        return text;
    }

    /**
     * Maps a course code to a Japanese direction phrase; any code not listed gives an empty
     * string.
     */
    protected static String getCourseString(int lastCourse) {
        String courseStr = "";
        switch (lastCourse) {
            case 70:
                courseStr = "前方";
                break;
            case 108:
                courseStr = "左前方";
                break;
            case 76:
                courseStr = "左側";
                break;
            case 117:
                courseStr = "左後方";
                break;
            case 118:
                courseStr = "右後方";
                break;
            case 82:
                courseStr = "右側";
                break;
            case 114:
                courseStr = "右前方";
                break;
            default:
                break;
        }
        return courseStr;
    }
}
