/*
 * Parses a newline-separated timetable response into departure items grouped by the days they run.
 * create splits the text into rows and reads the result code from the first row. It then either
 * collects direction choices, or reads the type, destination and name rows before decoding the
 * packed data row. convert looks items up in the lists built from those rows, so addTypes,
 * addDestinations and addNames must run before addData. A shared valid flag records parse
 * failures, and create returns null when the flag is false.
 */
package jp.co.draralor.libs.norikae;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Timetable {

    private static final String TAG = "Timetable";

    /**
     * Result codes from the first row. create only tests for MULTIPLE_DIRECTION; callers can read
     * the others through getResultCode.
     */
    public static final int MULTIPLE_DEPART = 1000;
    public static final int MULTIPLE_LINE = 2100;
    public static final int MULTIPLE_ARRIVE = 2210;
    public static final int SUCCESS = 2222;
    public static final int MULTIPLE_DIRECTION = 2221;

    /**
     * Indices into the rows produced by splitting the response on newlines. Outside the direction
     * case, the response needs at least DATA_ROW + 1 rows.
     */
    private static final int RESULT_CODE_ROW = 0;
    private static final int DIRECTION_ROW = 3;
    private static final int TYPE_ROW = 4;
    private static final int DESTINATION_ROW = 5;
    private static final int NAME_ROW = 6;
    private static final int DATA_ROW = 13;

    /**
     * 平日の種別
     */
    public static final int OPERATION_WEEKDAY = 1;
    /**
     * 土曜の種別
     */
    public static final int OPERATION_SATURDAY = 2;
    /**
     * 休日の種別
     */
    public static final int OPERATION_HOLIDAY = 3;

    private int mResultCode;

    /**
     * Starts true, and any parse step can set it to false. create checks it after each stage and
     * returns null instead of a half-built timetable.
     */
    private boolean valid = true;

    /**
     * Filled only for a MULTIPLE_DIRECTION response. In that case the type, destination, name and
     * item lists stay null.
     */
    private ArrayList<String> mDirectionChoices;
    /**
     * mTypes, mTypesAliases and mTypeColors are parallel lists of equal size. An item's type byte
     * indexes them directly, so slot 0 is the placeholder added in addTypes.
     */
    private ArrayList<String> mTypes;
    private ArrayList<String> mTypesAliases;
    /**
     * Destination and name indices in the data are 1-based, so entry 0 here is matched by index 1.
     */
    private ArrayList<String> mDestinations;
    private ArrayList<String> mDestinationAliases;
    private ArrayList<String> mNames;
    private ArrayList<String> mTypeColors;

    /**
     * A single Item is placed in every list whose day flag it carries, so the same object can sit
     * in more than one list.
     */
    private ArrayList<Item> mWeekdayItems;
    private ArrayList<Item> mSaturdayItems;
    private ArrayList<Item> mHolidayItems;

    // 時刻表のデータ: [2]時 [2]件数 に続き、件数分の項目
    // 項目: [1]分 [1]種別 [1]行先 [1]列車名 [1]運行日 [1]時 [1]分 [1]車両 [5]列車番号 [10]列車識別子
    private static final int HOUR_LENGTH = 2;
    /**
     * The field widths in the comment above add up to this: eight single characters, five for the
     * train number and ten for the identifier.
     */
    private static final int ITEM_LENGTH = 23;
    private static final int COUNT_LENGTH = 2;


    public static class Item {

        public String time; //発車時間
        public String type; //種別
        public String line; //路線名
        public String destination; //行先
        /**
         * False when either arrival part is the value 63, the same case in which the time shows
         * "--:--".
         */
        public boolean destinationValid;
        private boolean operatesWeekdays; //平日
        private boolean operatesSaturday; //土曜
        private boolean operatesHolidays; //休日
        private String original; //データフォーマットでのオリジナル
        public String trainIdentifier;
        public int trainNumber;
        public String color;
    }


    public int getResultCode() {
        return mResultCode;
    }

    /**
     * The getters return the live lists, not copies.
     */
    public ArrayList<String> getDirectionChoices() {
        return mDirectionChoices;
    }

    public ArrayList<Item> getWeekdayItems() {
        return mWeekdayItems;
    }

    public ArrayList<Item> getSaturdayItems() {
        return mSaturdayItems;
    }

    public ArrayList<Item> getHolidayItems() {
        return mHolidayItems;
    }


    public static Timetable create(String text) {
        // Every row is read by its fixed index, so any reordering of the response breaks the
        // parse.
        String[] rows = text.split("\n");
        Timetable timetable = new Timetable();
        timetable.checkResultCode(rows[0]);
        if (!timetable.valid) {
            return null;
        }
        if (timetable.mResultCode == MULTIPLE_DIRECTION) {
            timetable.addDirections(rows[DIRECTION_ROW]);
        } else {
            timetable.addTypes(rows[TYPE_ROW]);
            timetable.addDestinations(rows[DESTINATION_ROW]);
            timetable.addNames(rows[NAME_ROW]);
            // This one check covers failures from addTypes, addDestinations and addNames, because
            // each of them only sets valid and returns.
            if (!timetable.valid) {
                return null;
            }
            int i;
            for (i = 0; i < timetable.mTypes.size(); i++) {
                Log.i(TAG, "Type" + i + ": [ " + timetable.mTypes.get(i) + ", " + timetable.mTypesAliases.get(i) + ", " + timetable.mTypeColors.get(i) + " ]");
            }
            for (i = 0; i < timetable.mDestinations.size(); i++) {
                Log.i(TAG, "Destination" + i + ": [ " + timetable.mDestinations.get(i) + ", " + timetable.mDestinationAliases.get(i) + " ]");
            }
            for (i = 0; i < timetable.mNames.size(); i++) {
                Log.i(TAG, "Name" + i + ": [ " + timetable.mNames.get(i) + " ]");
            }
            timetable.addData(rows[DATA_ROW]);
            if (!timetable.valid) {
                return null;
            }
        }
        return timetable;
    }


    private void checkResultCode(String text) {
        String[] rows = text.split(",");
        // A parse failure leaves the sentinel at -1. A literal "-1" in the response is therefore
        // also treated as invalid.
        int code = -1;
        try {
            code = Integer.parseInt(rows[0]);
        } catch (Exception e) {
        }
        if (code == -1) {
            this.valid = false;
            return;
        }
        this.mResultCode = code;
    }

    private void addDirections(String text) {
        mDirectionChoices = new ArrayList<>();
        String[] directions = text.split(",");
        Collections.addAll(mDirectionChoices, directions);
    }

    private void addTypes(String text) {
        mTypes = new ArrayList<>();
        mTypesAliases = new ArrayList<>();
        mTypeColors = new ArrayList<>();
        // The limit of -1 keeps trailing empty fields, so an empty last alias or color still takes
        // up its slot.
        String[] rows = text.split(",", -1);

        int type_count = 0;
        try {
            type_count = Integer.parseInt(rows[0]);
        } catch (Exception e) {
            this.valid = false;
            return;
        }

        // With zero types, one empty entry still fills slot 0, so type byte 0 can be looked up.
        if (type_count == 0) {
            mTypes.add("");
            mTypesAliases.add("");
            mTypeColors.add("");
        } else {
            mTypes.add("各停"); // This is kinda hacky
            mTypesAliases.add("");
            mTypeColors.add("");
            // Types come in triples of name, alias and color. For example, "2,A,a,c1,B,b,c2" gives
            // mTypes [各停, A, B] and mTypeColors ["", c1, c2].
            for (int i = 0; i < type_count; i++) {
                try {
                    mTypes.add(rows[i * 3 + 1]);
                    mTypesAliases.add(rows[i * 3 + 2]);
                    mTypeColors.add(rows[i * 3 + 3]);
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "IndexOutOfBounds [TYPE]: " + ex.getLocalizedMessage());
                    // A truncated last type keeps its name with an empty alias or color, so the
                    // three lists stay the same size.
                    if (mTypesAliases.size() < mTypes.size()) mTypesAliases.add("");
                    if (mTypeColors.size() < mTypes.size()) mTypeColors.add("");
                    break;
                }
            }
        }
    }

    private void addDestinations(String text) {
        mDestinations = new ArrayList<>();
        mDestinationAliases = new ArrayList<>();
        String[] rows = text.split(",", -1);

        int destination_count = 0;
        try {
            destination_count = Integer.parseInt(rows[0]);
        } catch (Exception e) {
            this.valid = false;
            return;
        }

        // Unlike types, zero destinations makes the whole timetable invalid.
        if (destination_count == 0) {
            this.valid = false;
            return;
        } else {
            // Destinations come in pairs of name and alias. "1,X,x" gives mDestinations [X].
            for (int i = 0; i < destination_count; i++) {
                try {
                    mDestinations.add(rows[i * 2 + 1]);
                    mDestinationAliases.add(rows[i * 2 + 2]);
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "IndexOutOfBounds [DESTINATION]: " + ex.getLocalizedMessage());
                    // A truncated last destination keeps its name with an empty alias.
                    if (mDestinationAliases.size() < mDestinations.size()) mDestinationAliases.add("");
                    break;
                }
            }
        }
    }

    private void addNames(String text) {
        mNames = new ArrayList<>();
        String[] rows = text.split(",", -1);

        int name_count = 0;
        try {
            name_count = Integer.parseInt(rows[0]);
        } catch (Exception e) {
            this.valid = false;
            return;
        }

        // Zero names makes the timetable invalid. A truncated list is kept shorter than the count,
        // and a later name index past its end throws inside addData.
        if (name_count == 0) {
            this.valid = false;
            return;
        } else {
            for (int i = 0; i < name_count; i++) {
                try {
                    mNames.add(rows[i + 1]);
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "IndexOutOfBounds [NAME]: " + ex.getLocalizedMessage());
                    break;
                }
            }
        }
    }

    private void addData(String text) {
        mWeekdayItems = new ArrayList<>();
        mSaturdayItems = new ArrayList<>();
        mHolidayItems = new ArrayList<>();
        int offset = 0;
        int l = text.length();
        // Each block is a 2-character hour and a 2-character count, followed by that many
        // 23-character items. "0502" is followed by two items for hour 05. Running out of text in
        // the middle of a block ends the loop quietly.
        while (offset < l) {
            if (offset + HOUR_LENGTH > l)
                break;
            try {
                String hours = text.substring(offset, offset += HOUR_LENGTH);
                if (offset + COUNT_LENGTH > l)
                    break;
                int count = Integer.parseInt(text.substring(offset, offset += COUNT_LENGTH));
                for (int i = 0; i < count; i++) {
                    if (offset + ITEM_LENGTH > l) break;
                    Item item = convert(hours, text.substring(offset, offset += ITEM_LENGTH).getBytes());
                    if (item != null) {
                        addItem(item);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to parse timetable: " + text);
                Log.e(TAG, "Error " + e);
                break;
            }
        }
    }

    private void addItem(Item item) {
        // The checks are independent, so an item with several flags goes into several lists, and
        // an item with no flags goes into none.
        if (item.operatesWeekdays) {
            mWeekdayItems.add(item);
        }
        if (item.operatesSaturday) {
            mSaturdayItems.add(item);
        }
        if (item.operatesHolidays) {
            mHolidayItems.add(item);
        }
    }

    /**
     * Subtracting 0x20 turns each character into a small number. For example, '%' (0x25) gives
     * minute 5, and with hour "25" the departure time becomes "01:05".
     */
    private Item convert(String hourUtf8, byte[] data) {
        int data1 = data[0] - 0x20;

        int type = data[1] - 0x20;
        // The type index is used as-is, so 0 selects the placeholder entry. Destination and name
        // indices below subtract 1 instead.
        String typeStr = mTypes.get(type);

        int destination = data[2] - 0x20;
        String destinationStr = mDestinations.get(destination - 1);

        int name = data[3] - 0x20;
        String nameStr = mNames.get(name - 1);

        // The day flags are a single hex digit. 'E' gives 14 = 8|4|2, which sets weekdays,
        // Saturday and holidays. '8' sets weekdays only.
        int operation = convertBinary(data[4]);

        int delay1 = data[5] - 0x20;
        int delay2 = data[6] - 0x20;

        byte carInterval = data[7]; // car

        String ekiTraceId = new String(data, 8, 5);

        String trainIdentifier = new String(data, 13, 10);

        Item item = new Item();

        String leftTime = normalizeHour(hourUtf8);
        leftTime = String.format(Locale.ROOT, "%s:%02d", leftTime, data1);
        // The second time is built from data[5] and data[6], or shown as "--:--" when either of
        // them is 63.
        String rightTime = ((delay1 == 63) || (delay2 == 63)) ? "--:--" :
                String.format(Locale.ROOT, "%02d:%02d", delay1, delay2);

        String carStr = "";
        // The color comes from the third ':'-separated field of the type's color entry. If there
        // are fewer than three fields, it stays empty.
        String[] color_splitted = mTypeColors.get(type).split(":", -1);
        if (color_splitted.length >= 3) {
            carStr = color_splitted[2];
        }
        item.original = new String(data);
        item.time = leftTime + " - " + rightTime;
        item.line = nameStr;
        item.type = typeStr;
        item.color = carStr;
        item.destination = destinationStr;
        item.operatesWeekdays = (operation & 8) > 0;
        item.operatesSaturday = (operation & 4) > 0;
        item.operatesHolidays = (operation & 2) > 0;
        item.destinationValid = !((delay1 == 63) || (delay2 == 63));
        // The five characters from offset 8 must parse as an integer. Otherwise the
        // NumberFormatException ends addData's parse.
        item.trainNumber = Integer.parseInt(ekiTraceId);
        item.trainIdentifier = trainIdentifier;
        item.original = new String(data);
        return item;
    }


    /**
     * Maps hours 24 to 27 to 00 to 03. Any other hour, such as "05", is returned unchanged.
     */
    private String normalizeHour(String hour) {
        switch (hour) {
            case "24":
                return "00";
            case "25":
                return "01";
            case "26":
                return "02";
            case "27":
                return "03";
            default:
                return hour;
        }
    }

    /**
     * Reads one uppercase hex digit as 0 to 15. Any other byte gives 0, which leaves the item in
     * none of the day lists.
     */
    private int convertBinary(byte b) {
        if (b >= 0x41 && b <= 0x46) {
            return b - 0x41 + 0xa;
        } else if (b >= 0x30 && b <= 0x39) {
            return b - 0x30;
        } else {
            return 0; // may be error? parsing is not blocked if error occurs
        }
    }

}
