/*
 * Shared constants for checkout: a request code, fare threshold, payment-method codes and width
 * limit.
 */
package co.bramelio;

public class Consts {
  public static final int CHECKOUT_REQUEST_CODE = 16776961;
  public static final double FREE_FARE_THRESHOLD = 600;
  public static final int PAY_METHOD_CREDITCARD = 2;
  public static final int PAY_METHOD_ATM = 5;
  public static int BOOK_CASE_SMALL_MAX_WIDTH = 256;
}
