/*
 * Login failure with error code 1 and the login error string resource.
 */
package com.bravazo.photos2.exceptions;

import com.bravazo.photos2.R;

public class InvalidLoginException extends UserException 
{
	public InvalidLoginException()
	{
		super(1, R.string.error_login, null);
	}
}
