/*
 * Represents one ITEM or C_ITEM row of the promotion definition. The constructor maps the row's
 * key word to an integer key, and the other methods derive the image file names from it. An
 * unknown key word, or a type other than the two defined ones, yields ITEM_ERROR, which PrDef uses
 * to drop the row. The relative names are used for downloading, and the absolute names prefix
 * DATA_DIR, which PrDef.init sets.
 */
package jp.co.draralor.walknavi.promotion;

public class PrItemData {
	static final String CONTENT_TYPE = "promotion_item";
	public static final String PROMOTION_ITEM_NAME = "promotion_item_name";
	/**
	 * Static, so it is shared by every instance. It holds the last directory passed to setDataDir.
	 */
	private static String DATA_DIR;

	public static final int ITEM_ERROR = -1;

	public static final int TYPE_ITEM = 1;
	public static final int TYPE_CHARGE_ITEM = 2;

	/**
	 * Keys for TYPE_ITEM rows run from 1 to 7 plus M_CHARGE at 100, while charge-item keys start
	 * at 101, so the two sets never overlap.
	 */
	public static final int S_RIDE_POS = 1;
	public static final int S_CAPTURE = 2;
	public static final int S_DIAGRAM = 3;
	public static final int S_MY_PT_RT = 4;
	public static final int S_WEATHER = 5;
	public static final int S_BUS_LOCATION = 6;
	public static final int S_PREVIOUS_NEXT = 7;

	public static final int M_CHARGE = 100;
	public static final int TICKET_030 = 101;
	public static final int TICKET_090 = 102;
	public static final int TICKET_180 = 103;
	public static final int TICKET_365 = 104;
	public static final int DESCRIPT = 110;
	public static final int FOOTER_PR = 111;

	private int itemType;
	public int getItemType() {
		return itemType;
	}

	private String itemKeyStr;
	private int itemKey;
	public int getItemKey() {
		return itemKey;
	}

	private String title;
	public String getTitle() {
		return title;
	}

	private String description;
	public String getDescription() {
		return description;
	}

	private String url;
	public String getUrl() {
		return url;
	}

	public PrItemData(int itemType, String itemKeyStr, String title, String description, String url) {
		this.itemType = itemType;
		this.itemKeyStr = itemKeyStr;
		this.itemKey = getItemKey(itemType, itemKeyStr);
		this.title = title;
		this.description = description;
		this.url = url;
	}

	/**
	 * For a TYPE_ITEM row the name comes from the key word, so S_CAPTURE gives s_capture_icon.png.
	 * Among charge items only FOOTER_PR has an icon, and it has a fixed name.
	 */
	public String getIconFileName() {
		if (itemType == TYPE_ITEM) {
			return itemKeyStr.toLowerCase() + "_icon.png";
		}
		else if (itemKey == FOOTER_PR) {
			return "m_charge_footer_pr_icon.png";
		}
		return null;
	}

	public String getDetailFileName() {
		// An M_CHARGE item has an icon but no detail image.
		if (itemType == TYPE_ITEM && itemKey != M_CHARGE) {
			return itemKeyStr.toLowerCase() + "_detail.png";
		}
		return null;
	}

	static void setDataDir(String dirData) {
		DATA_DIR = dirData + "/";
	}

	/**
	 * This must stay in step with getIconFileName, because these paths must match the files PrDef
	 * downloaded under those names.
	 */
	String getIconAbsoluteFileName() {
		if (itemType == TYPE_ITEM) {
			return DATA_DIR + itemKeyStr.toLowerCase() + "_icon.png";
		}
		else if (itemKey == FOOTER_PR) {
			return DATA_DIR + "m_charge_footer_pr_icon.png";
		}
		return null;
	}

	String getDetailAbsoluteFileName() {
		if (itemType == TYPE_ITEM && itemKey != M_CHARGE) {
			return DATA_DIR + itemKeyStr.toLowerCase() + "_detail.png";
		}
		return null;
	}

	/**
	 * The mapping takes two steps, first from string to index and then from index to constant. A
	 * string not listed leaves the index at KY_ERROR, which matches no second case, so the result
	 * stays ITEM_ERROR. For example, "TICKET_090" under TYPE_CHARGE_ITEM gives index 1 and then
	 * 102.
	 */
	private int getItemKey(int itemType, String itemKeyStr) {
		int itemKey = ITEM_ERROR;
		final int KY_ERROR = -1;

		if (itemType == TYPE_ITEM) {
			int typeKey = KY_ERROR;
			switch (itemKeyStr) {
			case "S_RIDE_POS":
				typeKey = 0;
				break;
			case "S_CAPTURE":
				typeKey = 1;
				break;
			case "S_DIAGRAM":
				typeKey = 2;
				break;
			case "S_MY_PT_RT":
				typeKey = 3;
				break;
			case "S_WEATHER":
				typeKey = 4;
				break;
			case "S_BUS_LOCATION":
				typeKey = 5;
				break;
			case "S_PREVIOUS_NEXT":
				typeKey = 6;
				break;
			case "M_CHARGE":
				typeKey = 7;
				break;
			}
			switch (typeKey) {
			case 0:
				itemKey = S_RIDE_POS;
				break;
			case 1:
				itemKey = S_CAPTURE;
				break;
			case 2:
				itemKey = S_DIAGRAM;
				break;
			case 3:
				itemKey = S_MY_PT_RT;
				break;
			case 4:
				itemKey = S_WEATHER;
				break;
			case 5:
				itemKey = S_BUS_LOCATION;
				break;
			case 6:
				itemKey = S_PREVIOUS_NEXT;
				break;
			case 7:
				itemKey = M_CHARGE;
				break;
			}
		}
		else if (itemType == TYPE_CHARGE_ITEM) {
			int typeKey = KY_ERROR;
			switch (itemKeyStr) {
			case "TICKET_030":
				typeKey = 0;
				break;
			case "TICKET_090":
				typeKey = 1;
				break;
			case "TICKET_180":
				typeKey = 2;
				break;
			case "TICKET_365":
				typeKey = 3;
				break;
			case "DESCRIPT":
				typeKey = 4;
				break;
			case "FOOTER_PR":
				typeKey = 5;
			}
			switch (typeKey) {
			case 0:
				itemKey = TICKET_030;
				break;
			case 1:
				itemKey = TICKET_090;
				break;
			case 2:
				itemKey = TICKET_180;
				break;
			case 3:
				itemKey = TICKET_365;
				break;
			case 4:
				itemKey = DESCRIPT;
				break;
			case 5:
				itemKey = FOOTER_PR;
				break;
			}
		}

		return itemKey;
	}
}
