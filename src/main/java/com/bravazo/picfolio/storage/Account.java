/*
 * Holds one account's login data, either a user and password or a session and refresh token with
 * picker flags, and turns it into a single marker-delimited text line and back. toString picks the
 * line format from the flags, and fromData picks its parse branch from the marker the line
 * contains, so both must keep the same markers. compareTo orders accounts by that line.
 */
package com.bravazo.picfolio.storage;

import java.io.Serializable;

public class Account implements Comparable, Serializable
{
	private String m_user = null;
	private String m_password = null;
	/**
	 * True from the no-argument constructor, which each token-based branch of fromData uses; false
	 * only from the user and password constructor.
	 */
	private boolean m_oauth;
	private boolean mPicker = false;
	private boolean mPickerScope = false;
	private boolean m_expired = false;
	private String m_refreshToken = null;
	private String m_session = null;
	private String m_accountType = null;
	private String m_fileSizeLimit = null;

	public Account()
	{
		this.m_oauth = true;
	}
	public Account(String user, String password)
	{
		this.m_oauth = false;
		this.m_user = user;
		this.m_password = password;
	}

	public boolean isOAuth()
	{
		return this.m_oauth;
	}
	public boolean isMigratedToPicker()
	{
		return this.mPicker;
	}
	public void setMigratedToPicker(boolean isPicker)
	{
		this.mPicker = isPicker;
	}
	public boolean isPickerScope()
	{
		return this.mPickerScope;
	}
	public void setPickerScope(boolean isPicker)
	{
		this.mPickerScope = isPicker;
	}
	public boolean isExpired()
	{
		return this.m_expired;
	}
	public void setExpired(boolean expired)
	{
		this.m_expired = expired;
	}
	public void setUser(String user)
	{
		m_user = user;
	}
	public String getUser()
	{
		return m_user;
	}
	public String getRefreshToken()
	{
		return m_refreshToken;
	}
	public void setRefreshToken(String refreshToken)
	{
		m_refreshToken = refreshToken;
	}

	public String getPassword()
	{
		return m_password;
	}
	public void setPassword(String password)
	{
		m_password = password;
	}

	public void setSession(String session)
	{
		m_session = session;
	}
	public String getSession()
	{
		return m_session;
	}
	public void setFileSizeLimit(String fileSizeLimit)
	{
		m_fileSizeLimit = fileSizeLimit;
	}
	public String getFileSizeLimit()
	{
		return m_fileSizeLimit;
	}
	public void setAccountType(String accountType)
	{
		m_accountType = accountType;
	}
	public String getAccountType()
	{
		return m_accountType;
	}

	public static Account fromData(String data)
	{
		Account rv = null;

		// Markers are tested in the order MP, RP, RT, and the user form is the fallback. Example:
		// "::T::abc::RT::xyz" has no MP or RP, so the RT branch gets start 0+5=5 and end 8, giving
		// session "abc" and refresh token "xyz".
		if (data.indexOf("::MP::") != -1)
		{
			int start = data.indexOf("::P::") + 5;
			int end = data.indexOf("::MP::");
			String session = data.substring(start, end);
			String refreshToken = data.substring(end + 6, data.length());
			rv = new Account();
			rv.setSession(session);
			rv.setRefreshToken(refreshToken);
			rv.setMigratedToPicker(true);
			rv.setPickerScope(true);
		}
		else if (data.indexOf("::RP::") != -1)
		{
			int start = data.indexOf("::P::") + 5;
			int end = data.indexOf("::RP::");
			String session = data.substring(start, end);
			String refreshToken = data.substring(end + 6, data.length());
			rv = new Account();
			rv.setSession(session);
			rv.setRefreshToken(refreshToken);
			rv.setMigratedToPicker(false);
			rv.setPickerScope(true);
		}
		else if (data.indexOf("::RT::") != -1)
		{
			int start = data.indexOf("::T::") + 5;
			int end = data.indexOf("::RT::");
			String session = data.substring(start, end);
			String refreshToken = data.substring(end + 6, data.length());
			rv = new Account();
			rv.setSession(session);
			rv.setRefreshToken(refreshToken);
		}
		else
		{
			int start = data.indexOf("::U::") + 5;
			int end = data.indexOf("::PW::");
			String user = data.substring(start, end);
			String password = data.substring(end + 6, data.length());
			rv = new Account(user, password);
		}
		return rv;
	}

	@Override
	public String toString()
	{
		String rv = null;

		// Checks run migrated, then picker scope, then OAuth, so an account parsed from an MP line
		// writes MP again even though fromData also set picker scope for it; expired, account type
		// and file size limit are not part of the line.
		if (isMigratedToPicker())
			rv = "::P::" + m_session + "::MP::" + m_refreshToken;
		else if (isPickerScope())
			rv = "::P::" + m_session + "::RP::" + m_refreshToken;
		else if (isOAuth())
			rv = "::T::" + m_session + "::RT::" + m_refreshToken;
		else
			rv = "::U::" + m_user + "::PW::" + m_password;

		return rv;
	}

	@Override
	public int compareTo(Object o)
	{
		// A null argument compares as equal; otherwise accounts sort by their serialized line, so
		// the marker prefix decides the order first.
		if (o == null)
			return 0;

		return toString().compareTo(o.toString());
	}
}
