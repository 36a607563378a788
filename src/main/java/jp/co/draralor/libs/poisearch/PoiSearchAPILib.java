/*
 * Sends a name query to a suggest HTTP API and turns the reply into three arrays of PointInfo:
 * slot 0 stations, slot 1 bus stops and slot 2 spots. searchByNames builds the query with
 * getParams, fetches it synchronously through HttpReceiver and uses static request and receive
 * counters shared by all instances, so a reply is dropped once the reply to a later-issued request
 * has been accepted. readResponseData then hands the text to the TSV parser or the Gson JSON
 * parser according to fmt. isBusGrouped adds unitedname=1 to each request.
 */
package jp.co.draralor.libs.poisearch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.map.MapUtil;

/**
 * サジェストＡＰＩ
 */

public class PoiSearchAPILib {
    private static int logId = 0;

    public static void setLogId(int _logId) {
        logId = _logId;
    }

    private Gson gson = new Gson();
    private boolean isBusGrouped;

    PoiSearchAPILib(boolean isBusGrouped) {
        this.isBusGrouped = isBusGrouped;
    }

    public void setBusGrouped(boolean isGrouped) {
        isBusGrouped = isGrouped;
    }

    /**
     * Returns a three-slot array whose slots are null when the request failed, was outdated or the
     * section was absent. Example: if request 6 was already accepted when the reply to request 5
     * arrives, recvCnter 6 is not below 5, so result stays null.
     */
    public PointInfo[][] searchByNames(final String url, final int apv, final String q
            , final int area, final LatLon ll, final int[] limit, final String fmt) {
        final int reqNo;
        // Instances share the static counters, so numbering happens under the class lock.
        synchronized (PoiSearchAPILib.class) {
            reqNo = ++reqCnter;
        }

        final HttpReceiver.ResultText res = HttpReceiver.getText(url, getParams(apv, q, area, ll, limit, fmt), "UTF-8");

        // 後から出したリクエストの応答を受信済みなら捨てる
        String result = null;
        // A statusCode of 0 is the only case treated as success.
        if (res.statusCode == 0) {
            synchronized (PoiSearchAPILib.class) {
                if (recvCnter < reqNo) {
                    recvCnter = reqNo;

                    result = res.stringResult;
                }
            }
        }

        return readResponseData(result, ll, fmt);
    }

    /**
     * limit sizes the sections in the order R, B, S, so it may hold at most three entries or
     * substring throws. Example: limit {10, 5, 20} appends &Rsize=10&Bsize=5&Ssize=20.
     */
    private String getParams(final int apv, final String q, final int area, final LatLon ll, final int[] limit, final String fmt) {
        String params = "apv=" + apv;

        params += "&q=" + q;
        params += "&area=" + area;
        params += "&fmt=" + fmt;
        params += "&geosys=jp";
        params += "&geounit=ms";
        params += "&sort=rank";
        if (isBusGrouped) {
            params += "&unitedname=1";
        }

        // Coordinates go out only when ll is given, as the integer mslat and mslon values that
        // geounit=ms names.
        if (ll != null) {
            params += "&lat=" + ll.mslat();
            params += "&lon=" + ll.mslon();
        }

        final String SIZE_PREFIXES = "RBS";
        for (int n = 0; n < limit.length; n++)
            params += "&" + SIZE_PREFIXES.substring(n, n + 1) + "size=" + limit[n];

        return params;
    }

    /**
     * fmt must be non-null when a result is present, since switching on a null String throws; an
     * fmt other than tsv or json returns three null slots.
     */
    private PointInfo[][] readResponseData(String result, LatLon ll, String fmt) {
        PointInfo[][] list = new PointInfo[3][];

        // ヘッダ→件数分
        if (result == null) {
            list[0] = list[1] = list[2] = null;
        } else {
            switch (fmt) {
                case "tsv":
                    list = parseResults(result, ll);
                    break;
                case "json":
                    list = parseJsonResults(result, ll);
                    break;
            }
        }
        return list;
    }

    /**
     * Unknown type keys are skipped and a repeated key replaces the earlier array; a JSON syntax
     * error returns the slots filled so far.
     */
    private PointInfo[][] parseJsonResults(String json, LatLon ll) {
        PointInfo[][] list = new PointInfo[3][];
        try {
            SuggestResult result = gson.fromJson(json, SuggestResult.class);
            if (result.types == null) {
                return list;
            }

            for (SuggestResult.SuggestTypeResult type : result.types) {
                int j;
                switch (type.key) {
                    case "station":
                        j = 0;
                        break;
                    case "bus":
                        j = 1;
                        break;
                    case "spot":
                        j = 2;
                        break;
                    default:
                        continue;
                }
                list[j] = new PointInfo[type.hits.length];

                for (int i = 0; i < type.hits.length; ++i) {
                    PointInfo point = PointInfo.createFromJson(type.hits[i]);

                    // Each hit gets its distance from ll, stored as an int.
                    final long dist = (int) MapUtil.getDistance(point.getLatLon(), ll);
                    point.setCurrentDistance((int) dist);

                    list[j][i] = point;
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Expects a first line whose first field is "OK", then for each section a header line whose
     * first letter R, B or S picks the slot and whose second field gives the row count, followed
     * by that many data lines. Example: OK, R 2, two station rows, S 0, B 1, one row fills slots 0
     * and 1 and leaves slot 2 null.
     */
    private PointInfo[][] parseResults(String results, LatLon ll) {
        PointInfo[][] list = new PointInfo[3][];

        try {
            String[] lns = results.split("\n");
            int nxStType = -1, cnt = 0, ix = 0, stTyp = 0, err = 0;
            for (int p = 0; p < lns.length; ++p) {
                Argv argv = new Argv(lns[p], "\t");

                if (p == 0) {
                    if (!argv.get(0).equals("OK"))
                        return list;
                } else {
                    if (nxStType < 0) {
                        // 種別ヘッダ行：nxStType=格納先、stTyp=地点種別
                        switch (nxStType = "RBS".indexOf(argv.get(0).charAt(0))) {
                            case 0:
                                stTyp = 2; // 駅
                                break;
                            case 1:
                                stTyp = 4; // バス停(グループ)
                                break;
                            case 2:
                                stTyp = 5; // POI
                                break;
                            default:
                                err = -2;
                                break;
                        }

                        if (err != 0) {
                            return list;
                        }

                        // A count of 0 or less leaves the slot null and the next line is read as
                        // another header.
                        cnt = argv.getInt(1);
                        if (cnt > 0) {
                            list[nxStType] = new PointInfo[cnt];
                            ix = 0;
                        } else
                            nxStType = -1;
                    } else {
                        // Data columns: 1 name, 2 reading, 3 prefecture, 4 city, 5 city code, 7
                        // and 8 position; column 6 is used as the POI code only for spots.
                        PointInfo data = new PointInfo();
                        try {
                            data.setTypeAndName(stTyp, argv.get(1));
                            data.setYomi(argv.get(2));
                            data.setPrefName(argv.get(3));
                            data.setCityName(argv.get(4));
                            //5=市区町村コード
                            data.setCityCode(argv.getInt(5));
                            //6=POIコード
                            //7=緯度
                            data.setLatLon(new LatLon(argv.getInt(7), argv.getInt(8)));
                            //8=経度

                            if (stTyp == 5) {
                                data.setPoiCode(argv.get(6));
                                //9=ランク
                                int rank = argv.getInt(9);
                                if (rank >= 100)
                                    rank = (rank / 100) * 100;
                                final long dist = (int) MapUtil.getDistance(data.getLatLon(), ll);
                                data.setSortKey(rank, (int) dist);
                                //10=POIカテゴリコード
                                data.setPoiCategoryCode(argv.getInt(10, 0));
                            } else if (stTyp == 4) {
                                // Bus stops get a code built from column 0, a dash and the name,
                                // and category 3.
                                data.setPoiCode(argv.get(0) + "-" + argv.get(1));
                                data.setPoiCategoryCode(3);
                            }
                        } catch (Exception e) {
                            // A bad row stops parsing; earlier sections are kept and the current
                            // slot keeps nulls after the last good row.
                            LogEx.putErrorLogF(logId, "data error (%d) : %s : %s", p, lns[p], e.getMessage());
                            return list;
                        }

                        list[nxStType][ix] = data;
                        ix++;

                        // Once cnt rows are stored, the next line is read as a section header.
                        if (ix >= cnt)
                            nxStType = -1;
                    }
                }
            }
        } catch (Exception e) {
            LogEx.putErrorLogF(logId, "data error : %s", e.getMessage());
        }

        return list;
    }

    /**
     * reqCnter numbers issued requests and recvCnter holds the highest number whose reply was
     * accepted; both change only under the class lock.
     */
    private static int recvCnter = 0, reqCnter = 0;
}
