/*
 * A UserException with code 1, the login error text and no cause.
 */
package com.bravazo.picfolio.exceptions;

import com.bravazo.picfolio.R;

public class InvalidLoginException extends UserException {

	public InvalidLoginException() {
		super(1, R.string.error_login, null);
	}
}
