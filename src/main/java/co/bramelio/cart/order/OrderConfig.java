/*
 * Holds one compile-time flag for test orders, set to false.
 */
package co.bramelio.cart.order;

public class OrderConfig {

    public static final boolean USING_TEST_ORDER = false;
}
