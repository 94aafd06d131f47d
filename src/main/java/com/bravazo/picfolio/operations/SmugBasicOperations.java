/*
 * Handles the session login that the other operations classes inherit, plus turning error text
 * from the login service into exceptions. login takes one of two paths. OAuth accounts exchange
 * their refresh token for a new access token once the stored session time lapses, then save the
 * account to the account file. Password accounts reuse a cached session key while it is fresh, and
 * otherwise post their credentials to the ClientLogin endpoint and read the "Auth=" line. The
 * session time kept by SDKHelper is shared by both paths and decides when either one must refresh.
 */
package com.bravazo.picfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.exceptions.CaptchaRequiredException;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.http.HttpHelpers;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugBasicOperations {

	public static boolean ping() {
		return false;
	}

	/**
	 * Static and synchronized, so calls are serialised on the class lock and two threads cannot
	 * refresh the session at the same time. A non-null captchaRequired carries the user's answer
	 * to an earlier captcha challenge.
	 */
	public static synchronized void login(Context context, Account account, CaptchaRequiredException captchaRequired) throws UserException {
		if (account != null && account.isOAuth()) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The session is stale once the stored time plus EXPIRE_SESSION falls before now; for
			// example, a stored time of 0 is always stale. Marking the account expired makes the
			// block below fetch a new token.
			if (SDKHelper.getSessionTime(context) + Constants.EXPIRE_SESSION < System.currentTimeMillis()) {
				//force re-auth
				account.setExpired(true);
			}
			if (account.isExpired()) {
				// The third argument is true when the "2017oauth" preference is off.
				String json = HttpHelpers.getToken(null, account.getRefreshToken(), sharedPrefs.getBoolean("2017oauth", false) == false, sharedPrefs.getBoolean("deviceAuth", false), sharedPrefs.getBoolean("googleAuth", false));
				try
				{
					JSONObject jsonObject = new JSONObject(json);
					SmugMug.log("login json: " + jsonObject.toString(3));
					String newToken = jsonObject.getString("access_token");
					// The account is updated first and the new session time recorded next. The
					// file write runs last, so a failed save only costs persistence and the login
					// still succeeds.
					account.setExpired(false);
					account.setSession(newToken);
					SDKHelper.setSessionTime(context);
					SmugMug.log("writing new token which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
					try {
						// MODE_PRIVATE overwrites the file, which afterwards holds a list
						// containing only this account.
						FileOutputStream out = SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE);
						List<Account> accounts = new ArrayList<Account>();
						accounts.add(account);
						AccountFile.write(out, accounts);
					} catch (Throwable t) {
						SmugMug.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw new UserException(R.string.error_unexpected);
				}
			}
			return;
		}
		// Reuses the cached key while it is fresh. This is skipped when a captcha answer is being
		// submitted or FORCE_CAPTHA is set, so those cases always go back to the server.
		if (captchaRequired == null && !Constants.FORCE_CAPTHA && context != null && SDKHelper.getSessionTime(context) + Constants.EXPIRE_SESSION > System.currentTimeMillis()) {
			String sessionString = SDKHelper.getSessionString(context, "sessionkey");
			account.setSession(sessionString);
			return;
		}
		
		
		Map<String, String> params = new HashMap<String, String>();
		if (context == null)
			return;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs.getBoolean("altLogin", false)) {
			params.put("accountType", "GOOGLE");
		} else {
			params.put("accountType", "HOSTED_OR_GOOGLE");			
		}
		params.put("Email", account.getUser());
		params.put("Passwd", account.getPassword());
		if (captchaRequired != null) {
			params.put("logintoken", captchaRequired.getToken().trim());
			params.put("logincaptcha", captchaRequired.getCaptcha().trim());
		}
		params.put("service", "lh2");
		params.put("source", "snapwoodapps-picfolio-2");
		String response = HttpHelpers.getHTTPPostData("https://www.google.com/accounts/ClientLogin", params, null, null, true);
		SmugMug.log("auth response: " + response);
		// The two-factor check runs before checkCaptcha and processError and carries status 403.
		// This keeps it from ending as a generic login error.
		if (response != null && response.toLowerCase(Locale.US).contains("invalidsecondfactor"))
			throw new UserException(403, R.string.error_twofactor, null);
		checkCaptcha(response);
		processError(response);
		String sessionkey  = null;
		// The key runs from just after "Auth=" to the next newline. For example,
		// "SID=a\nAuth=xyz\n" gives "xyz", and without a trailing newline the rest of the string
		// is taken.
		int index = response.indexOf("Auth=");
		if (index != -1) {
			int indexend = response.indexOf('\n', index + 1);
			if (indexend != -1) {
				sessionkey = response.substring(index + 5, indexend);
			} else { //if no newline, take the rest of the string
				sessionkey = response.substring(index + 5);
			}
		}
		// The key and the current time are stored together, so the cached-session branch above can
		// reuse the key until EXPIRE_SESSION has passed.
		if (sessionkey != null) {
			account.setSession(sessionkey);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SDKHelper.setSessionTime(context);
			SDKHelper.setSessionString(context, "sessionkey", sessionkey);
			SmugMug.log("writing new session which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
		}			
	}

	public static void logout(String sessionKey) throws UserException {
	}

	/**
	 * Only responses starting with "Error" are checked. The codes are tried in a fixed order,
	 * BadAuthentication, NotVerified and TermsNotAgreed, and any other error falls through to
	 * error_unexpected.
	 */
	public static void processError(String response) throws UserException {
		if (response.startsWith("Error")) {
			if (response.indexOf("BadAuthentication") != -1)
				throw new UserException(R.string.error_login);
			if (response.indexOf("NotVerified") != -1)
				throw new UserException(R.string.error_verify);
			if (response.indexOf("TermsNotAgreed") != -1)
				throw new UserException(R.string.error_terms);
			throw new UserException(R.string.error_unexpected);
		}
	}
	
	/**
	 * Extracts the token between the first '=' and "CaptchaUrl", and the URL between "CaptchaUrl="
	 * and the first "Error". For "CaptchaToken=T\nCaptchaUrl=U\nError=CaptchaRequired" that gives
	 * "T\n" and "U\n", which login trims before sending them back.
	 */
	public static void checkCaptcha(String response) throws CaptchaRequiredException {
		if (response.indexOf("CaptchaRequired") == -1)
			return;
		
		int index = response.indexOf('=');
		int indexurl = response.indexOf("CaptchaUrl");
		int indexend = response.indexOf("Error");
		String token = response.substring(index + 1, indexurl);
		String url = response.substring(indexurl + "CaptchaUrl".length() + 1, indexend);
		SmugMug.log("CaptchaToken: " + token);
		SmugMug.log("Captcha Url: " + url);
		throw new CaptchaRequiredException(token, url);
	}

	public static String getURL() {
		return "http://api.smugmug.com/services/api/json/1.2.2/";
	}
}
