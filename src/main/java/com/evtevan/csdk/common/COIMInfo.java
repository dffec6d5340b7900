/*
 * Holds the SDK version string as a public constant.
 */
package com.evtevan.csdk.common;

public class COIMInfo {
	public static final String version = "0.9.6.3";
}
