/*
 * Keeps the user's favorite places in static state: an ordinary list plus two fixed slots for home
 * and office. init parses the stored comma-separated records into them, and every mutator ends by
 * calling saveToAppPref, which writes the slots and then the list back to AppPrefFile. Public add
 * and remove calls also update CloudFavoritesMgr, while the WithoutSyncCloud variants change only
 * local data. init sets the list capacity; until it runs, the default of 10 applies.
 */
package jp.co.draralor.walknavi.favoriteHistoryMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.libs.comm.Argv;
import jp.co.draralor.map.R;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.cloudFavorites.CloudFavoritesMgr;
import jp.co.draralor.walknavi.settings.AppPrefFile;

public class FavoritesMgr {
    /**
     * Number of fixed slots; slot index i is stored with poiCategoryCode -(i+1), which is how init
     * tells slot records from list records.
     */
    static private final int REG_CNT = 2;

    /**
     * Capacity of the ordinary list only; init sets it to the given total minus the slots, e.g. 12
     * gives 10.
     */
    static private int MAX_FAV_COUNT = 10;

    static private List<FavoriteInfo> favoriteList = new ArrayList<>();
    /**
     * Indexed by REG_POI_HOME and REG_POI_OFFICE; null means the slot is empty.
     */
    static private FavoriteInfo[] regPoi = new FavoriteInfo[REG_CNT];
    public static final int REG_POI_HOME = 0;
    public static final int REG_POI_OFFICE = 1;

    static public void init(int maxFavPoi) {
        MAX_FAV_COUNT = maxFavPoi - REG_CNT;
        clear();
        FavoriteInfo favoriteInfo;
        Argv argv = null;
        // Record fields are nodeKey, category, name, type, lat, lon, addr; a record that throws
        // while parsing is skipped by the empty catch.
        for (String info : AppPrefFile.getFavoriteInfos())
            try {
                argv = new Argv(info, ",", "");
                String nodeKey = argv.get(0);
                int poiCategoryCode = argv.getInt(1);
                String poiName = PointInfo.unescapeField(argv.get(2));
                int poiType = argv.getInt(3);
                int poiLat = argv.getInt(4);
                int poiLon = argv.getInt(5);
                LatLon poiLatlon = new LatLon(poiLat, poiLon);
                String addr = PointInfo.unescapeField(argv.get(6));
                favoriteInfo = new FavoriteInfo(poiType, poiLatlon, poiName, addr, nodeKey);
                favoriteInfo.poiCategoryCode = poiCategoryCode;
                // A negative category maps to a slot: -1 gives index 0 (home), -2 gives index 1
                // (office), and any other negative is dropped. Non-negative records with an empty
                // poiCode are dropped too.
                if (favoriteInfo.poiCategoryCode < 0) {
                    int ndx = -favoriteInfo.poiCategoryCode - 1;
                    if (ndx >= 0 && ndx < REG_CNT)
                        regPoi[ndx] = favoriteInfo;
                    }
                else if (!favoriteInfo.poiCode.equals(""))
                    favoriteList.add(favoriteInfo);
            } catch (Exception ignored) { }
    }

    static private void clear() {
        favoriteList.clear();
        for (int i = 0; i < regPoi.length; ++i)
            regPoi[i] = null;
    }

    /**
     * Serializes the slots first, then the list in order, so init restores the same list order.
     * Null slots are skipped and the array is trimmed, e.g. office set plus 3 favorites gives cnt
     * 5, ndx 4 and 4 stored records.
     */
    static private void saveToAppPref() {
        int cnt = REG_CNT + favoriteList.size();
        FavoriteInfo favoriteInfo;
        String[] infos = new String[cnt];

        int ndx = 0;
        for (int i = 0; i < cnt; ++i) {
            if (i < REG_CNT)
                favoriteInfo = regPoi[i];
            else
                favoriteInfo = favoriteList.get(i - REG_CNT);
            if (favoriteInfo != null)
                infos[ndx++] = favoriteInfo.poiCode + ","
                             + favoriteInfo.poiCategoryCode + ","
                             + PointInfo.escapeField(favoriteInfo.poiNameOrg) + ","
                             + favoriteInfo.poiType + ","
                             + favoriteInfo.poiLatLon.mslat() + ","
                             + favoriteInfo.poiLatLon.mslon() + ","
                             + PointInfo.escapeField(favoriteInfo.poiAddr);
        }

        AppPrefFile.setFavoriteInfos(ndx < cnt ? Arrays.copyOf(infos, ndx) : infos);
        AppPrefFile.saveSettings();
    }

    static public int getCount() {
        return favoriteList.size();
    }

    static public FavoriteInfo getFavoriteInfo(int pos) {
        return (pos >= 0 && pos < favoriteList.size()) ? favoriteList.get(pos) : null;
    }

    /**
     * Matches on poiCode; the loop does not stop, so the last matching entry is returned.
     */
    static public FavoriteInfo findFavoriteInfo(String nodeKey) {
        FavoriteInfo favoriteInfo = null;
        for (FavoriteInfo tmp : favoriteList)
            if (tmp.poiCode.equals(nodeKey))
                favoriteInfo = tmp;
        return favoriteInfo;
    }

    /**
     * Same search as findFavoriteInfo but on nodeKey; the last match wins.
     */
    static public FavoriteInfo findFavoriteInfoByNodeKey(String nodeKey) {
        FavoriteInfo favoriteInfo = null;
        for (FavoriteInfo tmp : favoriteList)
            if (tmp.nodeKey.equals(nodeKey))
                favoriteInfo = tmp;
        return favoriteInfo;
    }

    static public boolean isFull() {
        return favoriteList.size() >= MAX_FAV_COUNT;
    }

    static public int getRemainingCount() {
        return MAX_FAV_COUNT - favoriteList.size();
    }

    /**
     * New favorites go to the front. When the list is full the call does nothing, with no cloud
     * update and no save.
     */
    static public void addFavoriteInfo(FavoriteInfo favoriteInfo) {
        if (favoriteList.size() < MAX_FAV_COUNT) {
            favoriteList.add(0, favoriteInfo);
            CloudFavoritesMgr.addFavPoint(favoriteInfo);
            saveToAppPref();
        }
    }

    /**
     * Merges a record without pushing it to the cloud and returns true if local data changed. Type
     * 8/9 records replace the matching slot unless its location is the same, in which case only
     * cloudId is copied. Other records are matched by nodeKey: an existing one only receives
     * cloudId, and a new one is refreshed by AppCmm.updatePointInfo and appended at the end.
     */
    static public boolean addFavoriteInfoWithoutSyncCloud(FavoriteInfo favoriteInfo) {
        boolean isModify = true;
        // poiType 8: home, 9: office
        if (favoriteInfo.poiType == 8 || favoriteInfo.poiType == 9) {
            int ndx = (favoriteInfo.poiType == 8) ? 0 : 1;
            FavoriteInfo tmpFavorite = getRegPoint(ndx);
            if (tmpFavorite != null && tmpFavorite.poiLatLon.isSameLocation(favoriteInfo.poiLatLon))
                isModify = false;
            if (isModify) {
                setRegPoint(ndx, favoriteInfo, false);
            } else if (tmpFavorite != null) {
                tmpFavorite.cloudId = favoriteInfo.cloudId;
            }
        } else {
            FavoriteInfo tmpFavorite = findFavoriteInfoByNodeKey(favoriteInfo.nodeKey);
            if (tmpFavorite != null)
                isModify = false;
            if (isModify) {
                PointInfo info = AppCmm.updatePointInfo(favoriteInfo.getPointInfo());
                favoriteList.add(new FavoriteInfo(info));
                saveToAppPref();
            } else {
                tmpFavorite.cloudId = favoriteInfo.cloudId;
            }
        }

        return isModify;
    }

    /**
     * The cloud is told about the entry before it is removed locally, while it can still be read
     * from the list.
     */
    static public void removeFavoriteInfo(int pos) {
        if (pos >= 0 && pos < favoriteList.size()) {
            CloudFavoritesMgr.removeFavPoint(favoriteList.get(pos));
            favoriteList.remove(pos);
            saveToAppPref();
        }
    }

    /**
     * Removes only the first entry with this poiCode, going through the position overload so the
     * cloud is updated; null or empty codes are ignored.
     */
    static public void removeFavoriteInfo(String code) {
        if (code == null || code.equals(""))
            return;
        for (int i = 0; i < favoriteList.size(); ++i)
            if (favoriteList.get(i).poiCode.equals(code)) {
                removeFavoriteInfo(i);
                return;
            }
    }

    static public void removeFavoriteInfoWithoutSyncCloud(int pos) {
        if (pos >= 0 && pos < favoriteList.size()) {
            favoriteList.remove(pos);
            saveToAppPref();
        }
    }

    /**
     * Empties both the list and the slots and saves, without any cloud call.
     */
    static public void removeAll() {
        clear();
        saveToAppPref();
    }

    /**
     * If any element fails, an empty array is returned instead of a partial one.
     */
    static public PointInfo[] getPointInfoArray() {
        int count = getCount();
        PointInfo[] array = new PointInfo[count];
        try {
            for (int i = 0; i < count; ++i) {
                array[i] = getFavoriteInfo(i).getPointInfo();
            }
        } catch (Exception ignored) {
            array = new PointInfo[0];
        }
        return array;
    }

    /**
     * Indices other than home and office give null.
     */
    public static FavoriteInfo getRegPoint(int ndx) {  // out: or null
        if (ndx == REG_POI_HOME || ndx == REG_POI_OFFICE)
            return regPoi[ndx];
        return null;
    }

    /**
     * With defaultIfNull, an empty slot yields a placeholder with a null location and the
     * localized home/office name and empty-address text; unknown indices give null.
     */
    public static PointInfo getRegPointPointInfo(int ndx, boolean defaultIfNull) {  // out: or null
        FavoriteInfo tmpFav = null;
        switch (ndx) {
            case REG_POI_HOME:
                tmpFav = regPoi[ndx];
                if (tmpFav == null && defaultIfNull)
                    tmpFav = new FavoriteInfo(8, null, AppCmm.getString(R.string.cmn_name_home), AppCmm.getString(R.string.cmn_addr_empty), null);
                break;
            case REG_POI_OFFICE:
                tmpFav = regPoi[ndx];
                if (tmpFav == null && defaultIfNull)
                    tmpFav = new FavoriteInfo(9, null, AppCmm.getString(R.string.cmn_name_office), AppCmm.getString(R.string.cmn_addr_empty), null);
                break;
        }
        return tmpFav != null ? tmpFav.getPointInfo() : null;
    }

    public static void setRegPoint(int ndx, FavoriteInfo favoriteInfo) {
        setRegPoint(ndx, favoriteInfo, true);
    }

    /**
     * Passing null clears the slot. A non-null argument is rewritten in place, but a copy is what
     * gets stored. With syncCloud, a new point replaces the old one in the cloud and a cleared
     * slot removes the old one.
     */
    private static void setRegPoint(int ndx, FavoriteInfo favoriteInfo, boolean syncCloud) {
        if (ndx >= 0 && ndx < REG_CNT) {
            if (favoriteInfo != null) {
                // Runs before the name is overwritten, so a blank address takes the place's own
                // name, e.g. a station name, before the name becomes the home or office label.
                if (favoriteInfo.poiAddr == null || favoriteInfo.poiAddr.equals("") || favoriteInfo.poiAddr.equals(AppCmm.getString(R.string.cmn_addr_empty)))
                    favoriteInfo.poiAddr = favoriteInfo.poiName;
                switch (ndx) {
                    case REG_POI_HOME:
                        favoriteInfo.poiType = 8;
                        favoriteInfo.poiName = favoriteInfo.poiNameOrg = AppCmm.getString(R.string.cmn_name_home);
                        break;
                    case REG_POI_OFFICE:
                        favoriteInfo.poiType = 9;
                        favoriteInfo.poiName = favoriteInfo.poiNameOrg = AppCmm.getString(R.string.cmn_name_office);
                        break;
                }
                // The copy carries the slot's negative category code so init can put it back in
                // this slot.
                FavoriteInfo tmpFav = new FavoriteInfo(favoriteInfo.getPointInfo());
                tmpFav.poiCategoryCode = -(ndx + 1);
                favoriteInfo = tmpFav;
            }
            FavoriteInfo org = regPoi[ndx];
            regPoi[ndx] = favoriteInfo;
            if (syncCloud && favoriteInfo != null) {
                CloudFavoritesMgr.replaceFavPoint(favoriteInfo, org);
            } else if (syncCloud && org != null) {
                CloudFavoritesMgr.removeFavPoint(org);
            }
            saveToAppPref();
        }
    }
}
