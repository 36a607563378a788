/*
 * Parses one colon-separated stop row into a name, arrival and departure flags, and HH:mm time
 * strings, leaving a time empty when its flag or value is missing.
 */
package jp.co.draralor.libs.norikae;

import java.util.Locale;

import jp.co.draralor.libs.comm.Argv;

/**
 * 停車駅
 */
public class Stop {

    private String name;
    private int arriveFlag;
    private String arriveTime;
    private int departFlag;
    private String departTime;

    /**
     * コンストラクタ
     *
     * @param src : 停車駅情報の文字列
     */
    public Stop(String src) {

        String separator = ":";
        Argv argv = new Argv(src, separator,"");

        name = TextUtils.removeExtras(argv.get(0));
        // The -1 passed to getInt is the value the checks below treat as no value.
        arriveFlag = argv.getInt(1, -1);
        int arriveTimeInt = argv.getInt(2, -1);
        // A negative flag or a time of -1 leaves the time empty. Otherwise 905 becomes 09:05, and
        // Locale.US keeps the digits ASCII.
        if (arriveTimeInt == -1 || arriveFlag < 0) {
            arriveTime = "";
        } else {
            int hour = arriveTimeInt / 100;
            int min = arriveTimeInt % 100;
            arriveTime = String.format(Locale.US, "%02d:%02d", hour, min);
        }

        departFlag = argv.getInt(3, -1);
        int departTimeInt = argv.getInt(4, -1);
        if (departTimeInt == -1 || departFlag < 0) {
            departTime = "";
        } else {
            int hour = departTimeInt / 100;
            int min = departTimeInt % 100;
            departTime = String.format(Locale.US, "%02d:%02d", hour, min);
        }
    }

    // 駅名
    public String getName() {
        return name;
    }

    // 到着
    public int getArriveFlag() {
        return arriveFlag;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    // 出発
    public int getDepartFlag() {
        return departFlag;
    }

    public String getDepartTime() {
        return departTime;
    }
}
