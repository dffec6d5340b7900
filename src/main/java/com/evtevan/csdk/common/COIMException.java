/*
 * Checked exception built from a message only, with no cause.
 */
package com.evtevan.csdk.common;

public class COIMException extends Exception {
	public COIMException(String message) {
		super(message);
	}
}
