/*
 * Signals that the server wants a captcha solved. It carries the token and URL from that reply,
 * and it holds the user's typed answer so a caller can attach it before retrying.
 */
package com.bravazo.photos2.exceptions;

import com.bravazo.photos2.R;

public class CaptchaRequiredException extends UserException 
{

	private static final long serialVersionUID = 4786451704582334442L;
	private String m_token = null;
	private String m_url = null;
	/**
	 * Stays null until setCaptcha is called.
	 */
	private String m_code = null;
	
	public CaptchaRequiredException(String token, String url)
	{
		super(1, R.string.error_captcha, null);
		m_token = token;
		m_url = url;
	}

	public String getToken()
	{
		return m_token;
	}
	
	public String getUrl()
	{
		return m_url;
	}
	
	public void setCaptcha(String code)
	{
		m_code = code;
	}
	
	public String getCaptcha()
	{
		return m_code;
	}
}
