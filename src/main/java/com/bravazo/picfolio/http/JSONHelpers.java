/*
 * Holds only a private constant for the HTTP success status code, 200.
 */
package com.bravazo.picfolio.http;

public class JSONHelpers {
	private static final int HTTP_STATUS_OK = 200;

}
