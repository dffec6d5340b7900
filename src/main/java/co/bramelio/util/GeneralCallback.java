/*
 * Abstract callback receiving an integer error code and an untyped result value.
 */
package co.bramelio.util;

public abstract class GeneralCallback {
    abstract public void onResult(int errCode, Object value);
}
