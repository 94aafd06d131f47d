/*
 * Checked exception that carries an int code and an int text value read back through
 * getResourceText. Only the three-argument constructor sets the code; the other two constructors
 * leave it at -1, and every constructor sets the text.
 */
package com.bravazo.picfolio.exceptions;

public class UserException extends Exception {
	private int m_code = -1;
	private int m_text = 0;

	public UserException(int text) {
		super();
		m_text = text;
	}

	public UserException(int text, Throwable cause) {
		super(cause);
		m_text = text;
	}

	public UserException(int code, int text, Throwable cause) {
		super(cause);
		m_text = text;
		m_code = code;
	}

	public int getCode() {
		return m_code;
	}

	public int getResourceText() {
		return m_text;
	}
}
