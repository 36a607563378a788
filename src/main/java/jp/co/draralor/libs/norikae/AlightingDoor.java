/*
 * Parses one comma-separated record of where to get off a train into a direction, a position code,
 * a door-type code and a free-text position. create splits the text and runs the private
 * constructor, which fills the fields through the two flag parsers. Any parse exception or unknown
 * code clears isValid, and create then returns null instead of a half-filled object.
 */
package jp.co.draralor.libs.norikae;

public class AlightingDoor {

	public static final int NORMAL_ALIGHTING = 0;
	public static final int PARTIAL_CAR_ALIGHTING = 1;
	public static final int PARTIAL_DOOR_ALIGHTING = 2;

	public static final int NO_DIRECTION = 0;
	public static final int RIGHT = 1;
	public static final int LEFT = 2;
	public static final int BOTH = 3;

	public static final int NORMAL_DOORS = 0;
	public static final int ALL_MANUAL_DOORS = 1;
	public static final int PARTIAL_MANUAL_DOORS = 2;

	/**
	 * Returned by the flag parsers for an unknown code; an object holding it is discarded by
	 * create.
	 */
	private static final int INVALID = -1;

	/**
	 * Cleared by the constructor on any exception and by either parser on an unknown code; create
	 * reads it afterwards.
	 */
	private boolean isValid = true;

	private int directionFlag = NO_DIRECTION;	//下車方向
	private int positionFlag = NORMAL_ALIGHTING;	//下車位置
	private int doorTypeFlag = NORMAL_DOORS;	//ドアタイプ
	private String alightingPosition = "";	//具体的な下車位置

	private AlightingDoor(String[] values) {
		try {
			// Field 0 is not read. The direction is taken as given, so "x,1,C,Y,3" yields RIGHT,
			// PARTIAL_CAR_ALIGHTING, ALL_MANUAL_DOORS and position "3".
			directionFlag = Integer.parseInt(values[1]);
			positionFlag = parsePositionFlag(values[2]);
			doorTypeFlag = parseDoorTypeFlag(values[3]);
			alightingPosition = values[4];
		} catch (Exception e) {
			isValid = false;
		}
	}

	public static AlightingDoor create(String alightingDoorText) {
		AlightingDoor result = null;
		// A limit of -1 keeps trailing empty fields, so "a,1,-,-," still has five fields, with an
		// empty position.
		String[] values = alightingDoorText.split(",", -1);
		if (values.length >= 5) {
			AlightingDoor alightingDoor = new AlightingDoor(values);
			if (alightingDoor.isValid) {
				result = alightingDoor;
			}
		}
		return result;
	}

	private int parsePositionFlag(String flag) {
		int result = INVALID;
		switch (flag) {
			case "C":
				result = PARTIAL_CAR_ALIGHTING;
				break;
			case "D":
				result = PARTIAL_DOOR_ALIGHTING;
				break;
			case "-":
				result = NORMAL_ALIGHTING;
				break;
			default:
				isValid = false;
				break;
		}
		return result;
	}

	private int parseDoorTypeFlag(String flag) {
		int result = INVALID;
		switch (flag) {
			case "Y":
				result = ALL_MANUAL_DOORS;
				break;
			case "P":
				result = PARTIAL_MANUAL_DOORS;
				break;
			case "-":
				result = NORMAL_DOORS;
				break;
			default:
				isValid = false;
				break;
		}
		return result;
	}

	public int getDirectionFlag() {
		return directionFlag;
	}

	public int getPositionFlag() {
		return positionFlag;
	}

	public String getAlightingPosition() {
		return alightingPosition;
	}

	public int getDoorTypeFlag() {
		return doorTypeFlag;
	}
}
