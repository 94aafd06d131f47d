/*
 * Exception that carries an Android string resource id for the message to show, plus an optional
 * numeric code; JSONHelpers puts the HTTP status there.
 */
package com.bravazo.photos2.exceptions;

public class UserException extends Exception 
{
	/**
	 * Stays -1 unless the three-argument constructor sets it.
	 */
	private int m_code = -1;
	private int m_text = -1;
	
	public UserException(int text)
	{
		m_text = text;
	}
	public UserException(int code, int text, Throwable t)
	{
		super(t);
		m_text = text;
		m_code = code;
	}
	
	public UserException(int text, Throwable t)
	{
		super(t);
		m_text = text;
	}
	
	public int getCode()
	{
		return(m_code);
	}
	
	public int getResourceText()
	{
		return(m_text);
	}
}
