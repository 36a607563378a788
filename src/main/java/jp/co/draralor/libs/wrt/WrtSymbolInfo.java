/*
 * Parses one comma-separated line of a route reply into a symbol record. The kind and direction
 * are stored as the character code of the first character of their fields, matching the KIND_ and
 * DIR_ constants.
 */
package jp.co.draralor.libs.wrt;

import jp.co.draralor.common.LatLon;

public class WrtSymbolInfo {

  private int symbolNo = -1;
  private int dir = -1;
  private LatLon projLatLon = null;
  private int distanceFromS = 0;
  private int distance = 0;
  private int kind = -1;
  private String tcode = "";
  private LatLon latLon = null;
  private String name = "";

  /**
   * Each constant is a character code, compared with the int read by charAt(0) in the constructor.
   */
  public final static int KIND_SYMBOL = 'S';
  public final static int KIND_PATH_STRUCT = 'K';
  public final static int KIND_POLYGON = 'T';
  public final static int KIND_CROSS = 'M';
  public final static int KIND_DEF = -1;

  public final static int DIR_FRONT = 'F';
  public final static int DIR_LEFT = 'L';
  public final static int DIR_RIGHT = 'R';
  public final static int DIR_LEFT_FRONT = 'l';
  public final static int DIR_BACKWARD = 'B';
  public final static int DIR_RIGHT_FRONT = 'r';
  public final static int DIR_DEF = -1;
  public final static int DIR_ERROR = '-';

  /**
   * Expects at least 11 fields: number, direction, projected lat/lon, distance from start,
   * distance, kind, tcode, lat/lon, name. The -1 limit keeps trailing empty fields, so an empty
   * name still yields data[10]. Fewer fields, a non-number, or an empty direction or kind field
   * throws.
   */
  public WrtSymbolInfo(String lineString) {
    String[] data = lineString.split(",", -1);
    symbolNo = Integer.parseInt(data[0]);
    dir = data[1].charAt(0);
    projLatLon = new LatLon(Integer.parseInt(data[2]), Integer.parseInt(data[3]));
    distanceFromS = Integer.parseInt(data[4]);
    distance = Integer.parseInt(data[5]);
    kind = data[6].charAt(0);
    tcode = data[7];
    latLon = new LatLon(Integer.parseInt(data[8]), Integer.parseInt(data[9]));
    name = data[10];
  }

  public int getNo() {
    return symbolNo;
  }

  public LatLon getLatLon() {
    return latLon;
  }

  public String getName() {
    return name;
  }

  public int getKind() {
    return kind;
  }

  public String getTcode() {
    return tcode;
  }
}
