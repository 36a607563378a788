/*
 * Holds one product record. createFrom fills only the id, quantity, unit and both flags from a
 * comma-separated string, and leaves price, title and the other fields null or zero.
 */
package jp.co.draralor.libs.account;

public class DigitalProduct {
  String productId;
  String type;
  String price;
  String title;
  String description;
  long priceAmountMicros;
  String priceCurrencyCode;

  int quantity;
  String unit;
  int subscriptionFlag;
  int trialFlag;

  /**
   * Needs at least five fields, with integers at positions 1, 3 and 4, or it throws. For example
   * "p1,3,day,1,0" gives productId "p1", quantity 3, subscriptionFlag 1 and trialFlag 0.
   */
  public static DigitalProduct createFrom(String jidData){
    String[] fields = jidData.split(",");

    DigitalProduct dummy = new DigitalProduct();
    dummy.productId = fields[0];
    dummy.quantity = Integer.parseInt(fields[1]);
    dummy.unit = fields[2];
    dummy.subscriptionFlag = Integer.parseInt(fields[3]);
    dummy.trialFlag = Integer.parseInt(fields[4]);
    return dummy;
  }

  public String getProductId() {
    return productId;
  }

  public String getType() {
    return type;
  }

  public String getPrice() {
    return price;
  }

  public long getPriceAmountMicros() {
    return priceAmountMicros;
  }

  public String getPriceCurrencyCode() {
    return priceCurrencyCode;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public boolean compareWith(String key) {
    return productId.equals(key);
  }
}
