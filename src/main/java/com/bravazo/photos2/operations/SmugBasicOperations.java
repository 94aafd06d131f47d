/*
 * Shared authentication and reply checks for the operation classes. login puts a session on the
 * Account, either by refreshing an OAuth access token or by a password form login. While the
 * stored time is within Constants.EXPIRE_SESSION it reuses the cached session instead. Session
 * time and key live in SDKHelper, which is why subclasses delete that time before logging in
 * again. checkCaptcha turns a captcha demand into an exception, and processError maps error codes
 * to string resources.
 */
package com.bravazo.photos2.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.photos2.Constants;
import com.bravazo.photos2.R;
import com.bravazo.photos2.SDKHelper;
import com.bravazo.photos2.exceptions.CaptchaRequiredException;
import com.bravazo.photos2.exceptions.UserException;
import com.bravazo.photos2.http.HttpHelpers;
import com.bravazo.photos2.storage.Account;
import com.bravazo.photos2.storage.AccountFile;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugBasicOperations
{
	public static String getURL()
	{
		return "http://api.smugmug.com/services/api/json/1.2.2/";
	}
	
	/**
	 * Synchronized on the class, so concurrent callers refresh or log in one at a time.
	 */
	public synchronized static void login(Context context, Account account, CaptchaRequiredException ce) throws UserException
	{
		if (account != null && account.isOAuth())
		{
			// refresh the OAuth access token once the stored session has expired
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long sessionTime = SDKHelper.getSessionTime(context);
			// With a session stored at time T, the account counts as expired once T +
			// EXPIRE_SESSION is earlier than now.
			if (sessionTime + Constants.EXPIRE_SESSION < System.currentTimeMillis())
				account.setExpired(true);
			if (account.isExpired())
			{
				String json = HttpHelpers.getToken(null, account.getRefreshToken());
				try
				{	
				    JSONObject result = new JSONObject(json);
					SmugMug.log("login json received, keys: " + result.names());
					String session = result.getString("access_token");
					account.setExpired(false);
					account.setSession(session);
				    SDKHelper.setSessionTime(context);
					SmugMug.log("writing new token which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));

				    try
				    {
				    	// Rewrites the account file with a list holding only this account. A save
				    	// failure is just logged, and the new session stays in effect.
				    	FileOutputStream fos = SDKHelper.openFileOutput(context, AccountFile.FILENAME, 0);
				    	List<Account> accounts = new ArrayList<Account>();
				    	accounts.add(account);
				    	AccountFile.write(fos, accounts);
				    	
				    }
				    catch (Throwable t)
				    {
						SmugMug.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
				    }

				}
				catch (JSONException e)
				{
					// A malformed token response is printed and reported to the caller. The account
					// stays expired and keeps its old session.
					e.printStackTrace();
					throw new UserException(R.string.error_unexpected);
				}
			}
			// OAuth accounts never fall through to password login.
			return;
		}
		
		String URLX = "https://www.google.com/accounts/ClientLogin";

		// A cached session is reused only when no captcha answer is being sent, captcha is not
		// forced and a context exists.
		if (ce == null && !Constants.FORCE_CAPTHA && context != null)
		{
			long sessionTime = SDKHelper.getSessionTime(context);
			if (sessionTime + Constants.EXPIRE_SESSION > System.currentTimeMillis())
			{
				account.setSession(SDKHelper.getSessionString(context, "sessionkey"));
				return;
			}
		}
		SmugMug.log("auth email: " + account.getUser().trim());
		Map<String, String> vars = new HashMap<String, String>();
		// Without a context no request is made and the session is left unchanged.
		if (context != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean altLogin = prefs.getBoolean("altLogin", false);
			if (altLogin)
				vars.put("accountType", "GOOGLE");
			else
				vars.put("accountType", "HOSTED_OR_GOOGLE");
			vars.put("Email", account.getUser().trim());
			vars.put("Passwd", account.getPassword());
			if (ce != null)
			{
				// Answer from an earlier CaptchaRequiredException; trim drops the newline that
				// checkCaptcha leaves on each value.
				vars.put("logintoken", ce.getToken().trim());
				vars.put("logincaptcha", ce.getCaptcha().trim());
			}
			vars.put("service", "lh2");
			vars.put("source", "snapwoodapps-picfolio-2");
			
			String retString = HttpHelpers.getHTTPPostData(URLX, vars, null, null, true);
			SmugMug.log("auth response received" + (retString != null && retString.indexOf("Auth=") != -1 ? " with token" : ""));
			// The two-factor check runs before the captcha and error checks, so it gets its own
			// 403 error.
			if (retString != null && retString.toLowerCase().contains("invalidsecondfactor"))
				throw new UserException(HttpURLConnection.HTTP_FORBIDDEN, R.string.error_twofactor, null);
			checkCaptcha(retString);
			processError(retString);
			String token = null;
			// Takes the text after "Auth=" up to the next newline, e.g. "SID=x\nAuth=abc\n" gives
			// "abc". With no Auth line, no exception is raised and the session stays as it was.
			int index = retString.indexOf("Auth=");
			if (index != -1)
			{
				int index2 = retString.indexOf('\n', index+1);
				if (index2 != -1)
					token = retString.substring(index+5, index2);
				else
					token = retString.substring(index+5); 
			}

			if (token != null)
			{
				account.setSession(token);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		        SDKHelper.setSessionTime(context);
		        SDKHelper.setSessionString(context, "sessionkey", token);
				SmugMug.log("writing new session which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
			}
		}
	}
	
	public static void logout(String session) throws UserException
	{
		
	}

	public static boolean ping()
	{
		return false;
	}
	
	public static void processError(String response) throws UserException
	{
		// Only bodies starting with "Error" are inspected, and codes are matched in the order
		// shown. For example, "Error=NotVerified" gives error_verify, and an unknown code gives
		// error_unexpected.
		if (response.startsWith("Error"))
		{
			if (response.indexOf("BadAuthentication") != -1)
				throw new UserException(R.string.error_login);
			else if (response.indexOf("NotVerified") != -1)
				throw new UserException(R.string.error_verify);
			else if (response.indexOf("TermsNotAgreed") != -1)
				throw new UserException(R.string.error_terms);
			else if (response.indexOf("AccountDeleted") != -1)
				throw new UserException(R.string.error_invaliduser);
			else if (response.indexOf("AccountDisabled") != -1)
				throw new UserException(R.string.error_invaliduser);
			else
				throw new UserException(R.string.error_unexpected);
		}
	}	

	public static void checkCaptcha(String response) throws CaptchaRequiredException
	{
		if (response.indexOf("CaptchaRequired") != -1)
		{
			// Expects the token field first (its '=' is the first in the body), then CaptchaUrl,
			// then Error; the 11 skips "CaptchaUrl=". For example,
			// "CaptchaToken=abc\nCaptchaUrl=img\nError=CaptchaRequired" gives token "abc\n" and
			// captcha "img\n".
			int eindex = response.indexOf('=');
			int cindex = response.indexOf("CaptchaUrl");
			int eerror = response.indexOf("Error");
			String token = response.substring(eindex+1, cindex);
			String captcha = response.substring(cindex+11, eerror);
			SmugMug.log("CaptchaToken: " + token);
			SmugMug.log("Captcha Url: " + captcha);
			throw new CaptchaRequiredException(token, captcha);
		}
	}
}
