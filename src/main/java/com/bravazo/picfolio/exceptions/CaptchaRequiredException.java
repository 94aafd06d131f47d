/*
 * A UserException with code 1, the captcha error text and no cause. It carries a token and a URL
 * given at construction, plus a captcha answer that stays null until setCaptcha stores one for
 * getCaptcha to return.
 */
package com.bravazo.picfolio.exceptions;

import com.bravazo.picfolio.R;

public class CaptchaRequiredException extends UserException {
	private static final long serialVersionUID = 4786451704582334442L;

	private String m_token, m_url, m_code = null;
	
	public CaptchaRequiredException(String token, String url) {
		super(1, R.string.error_captcha, null);
		m_token = token;
		m_url = url;
	}
	
	public String getToken() {
		return m_token;
	}
	
	public String getUrl() {
		return m_url;
	}
	
	public void setCaptcha(String code) {
		m_code = code;
	}
	
	public String getCaptcha() {
		return m_code;
	}
}
