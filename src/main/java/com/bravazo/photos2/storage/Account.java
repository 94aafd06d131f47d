/*
 * Holds one stored credential, either a user/password pair or a token pair (session token plus
 * refresh token), and converts it to and from a single line of text. toString writes
 * "::T::<session>::RT::<refresh>" for token accounts and "::U::<user>::PW::<password>" otherwise,
 * and fromData parses either form back, choosing by whether "::RT::" appears. Only the no-argument
 * constructor marks an account as token-based. compareTo orders accounts by their serialized text.
 */
package com.bravazo.photos2.storage;

import java.io.Serializable;

public class Account implements Comparable, Serializable {
	private String m_user = null;
	private String m_password = null;
	/**
	 * Chooses which serialized form toString produces; only the no-argument constructor sets it.
	 */
	private boolean m_oauth = false;
	/**
	 * Not part of the serialized text, so a round trip through toString and fromData yields false.
	 */
	private boolean m_expired = false;
	private String m_refreshToken = null;
	private String m_session = null;
	private String m_accountType = null;
	private String m_fileSizeLimit = null;

	public Account() {
		m_oauth = true;
	}

	public Account(String user, String password) {
		m_user = user;
		m_password = password;
	}

	public boolean isOAuth() {
		return m_oauth;
	}

	public boolean isExpired() {
		return m_expired;
	}

	public void setExpired(boolean expired) {
		m_expired = expired;
	}

	public String getUser() {
		return m_user;
	}

	public String getRefreshToken() {
		return m_refreshToken;
	}

	public void setRefreshToken(String refresh) {
		m_refreshToken = refresh;
	}

	/**
	 * Returns the part of the user name before the first '@', e.g. "ann@host" gives "ann"; a name
	 * without '@' comes back unchanged.
	 */
	public String getBaseUser() {
		String user = getUser();
		int index = user.indexOf('@');
		if (index != -1)
			user = user.substring(0, index);
		return user;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public void setSession(String session) {
		m_session = session;
	}

	public String getSession() {
		return m_session;
	}

	public void setFileSizeLimit(String fileSizeLimit) {
		m_fileSizeLimit = fileSizeLimit;
	}

	public String getFileSizeLimit() {
		return m_fileSizeLimit;
	}

	public void setAccountType(String accountType) {
		m_accountType = accountType;
	}

	public String getAccountType() {
		return m_accountType;
	}

	public static Account fromData(String data) {
		int uIndex;
		int pIndex;
		String token;
		String refreshToken;
		String user;
		String password;
		Account account;
		// Each marker's index plus its length gives the start of the value after it. For
		// "::T::abc::RT::xyz", uIndex is 0+5=5 and pIndex is 8+6=14, so the token is
		// substring(5,8) "abc" and the refresh token is "xyz".
		if (data.indexOf("::RT::") != -1) {
			uIndex = data.indexOf("::T::") + 5;
			pIndex = data.indexOf("::RT::") + 6;
			token = data.substring(uIndex, pIndex - 6);
			refreshToken = data.substring(pIndex, data.length());
			account = new Account();
			account.setSession(token);
			account.setRefreshToken(refreshToken);
		} else {
			// Same index arithmetic as the token branch; the password runs to the end of the
			// string.
			uIndex = data.indexOf("::U::") + 5;
			pIndex = data.indexOf("::PW::") + 6;
			user = data.substring(uIndex, pIndex - 6);
			password = data.substring(pIndex, data.length());
			account = new Account(user, password);
		}
		return account;
	}

	@Override
	public String toString() {
		return isOAuth() ? "::T::" + m_session + "::RT::" + m_refreshToken : "::U::" + m_user + "::PW::" + m_password;
	}

	@Override
	public int compareTo(Object compare) {
		// Token accounts start with "::T::" and password accounts with "::U::", so token accounts
		// sort first; a null argument counts as equal.
		return compare == null ? 0 : this.toString().compareTo(compare.toString());
	}
}
