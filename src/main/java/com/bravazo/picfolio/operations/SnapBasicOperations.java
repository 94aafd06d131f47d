/*
 * Shared helpers for the operation classes. `login` refreshes an account's access token once the
 * saved session time is older than `Constants.EXPIRE_SESSION`, stores the new token and rewrites
 * the account file. It also records invalid_grant failures in preferences. `processError` and
 * `checkCaptcha` turn error text replies into `UserException` or `CaptchaRequiredException`.
 * `login` is synchronized on the class, so refreshes from different threads run one at a time.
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
import java.util.List;

import org.json.JSONObject;

public class SnapBasicOperations {
    public static String getURL() {
        return "http://api.smugmug.com/services/api/json/1.2.2/";
    }

    /**
     * Does nothing for a null account. Refresh failures are logged and swallowed, so a normal
     * return does not prove the account holds a valid token.
     */
    public static synchronized void login(Context context, Account pm, CaptchaRequiredException e) throws UserException {
        if (pm != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                String atU = pm.getUser();
                String pmU = Bravazo.INSTANCE.getAccount().getUser();
                // Compares users null-safely and skips the refresh when the given account is not
                // the current Bravazo.INSTANCE one. If this check throws, the exception is
                // swallowed and login proceeds.
                if ((atU != null && pmU == null) ||
                        (atU == null && pmU != null) ||
                        (atU != null && !atU.equals(pmU))
                ) {
                    Bravazo.log("login returning, accounts do not match");
                    return;
                }
            } catch (Throwable e1) {
            }
            // The account is marked expired once now passes the saved session time plus
            // `EXPIRE_SESSION`. An account already flagged expired is refreshed even if that time
            // has not passed.
            long time = SDKHelper.getSessionTime(context);
            if (time + Constants.EXPIRE_SESSION < System.currentTimeMillis()) {
                pm.setExpired(true);
                if (Constants.FORCE_DEBUG) Bravazo.log("Quinn - auth expired " + time);
            }
            if (pm.isExpired()) {
                boolean remoteConfig = SDKHelper.getSessionBoolean(context, "istv", false);
                // The third flag is the inverse of the "2017oauth" preference; the others come
                // straight from preferences and session storage.
                String response = HttpHelpers.getToken(preferences, null, pm.getRefreshToken(), !preferences.getBoolean("2017oauth", false), preferences.getBoolean("deviceAuth", false), SDKHelper.getSessionBoolean(context, "googleAuth", false), remoteConfig);
                try {
                    JSONObject json = new JSONObject(response);
                    response = json.getString("access_token");
                    // The picker scope is only ever switched on here, never off.
                    if(json.has("scope"))
                        if(json.getString("scope").contains("photospicker.mediaitems"))
                            pm.setPickerScope(true);
                    // The order matters: clear the expired flag, store the token, then restart the
                    // session clock so the next expiry check measures from this refresh.
                    pm.setExpired(false);
                    pm.setSession(response);
                    SDKHelper.setSessionTime(context);
                    Bravazo.log("writing new token which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
                    // A successful refresh clears any earlier invalid_grant marker.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("invalid_grant");
                    editor.apply();
                    // Rewrites the account file with a list holding only this account.
                    FileOutputStream openFileOutput = SDKHelper.openFileOutput(context, AccountFile.FILENAME, 0);
                    List<Account> persons = new ArrayList<Account>();
                    persons.add(pm);
                    AccountFile.write(context, preferences, openFileOutput, persons);
                } catch (Throwable e1) {
                    String message = e1.getMessage();
                    // For invalid_grant, the marker is set and the auth-mode preferences and
                    // session flags are cleared, so the next token request runs without them.
                    if (message != null && message.contains("invalid_grant")) {
                        Bravazo.log("API failed with invalid_grant, setting to true for future notification");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("invalid_grant", true);
                        editor.remove("deviceAuth");
                        editor.remove("googleAuth");
                        editor.remove("2017oauth");
                        editor.apply();
                        SDKHelper.setSessionBoolean(context, "googleAuth", false);
                        SDKHelper.setSessionBoolean(context, "istv", false);
                    }
                    Bravazo.log("Quinn -", e1);
                }
            }
        }
    }

    /**
     * Only replies starting with "Error" are examined, and the markers are tested in a fixed
     * order. For example, "Error=NotVerified" gives error_verify, while an unknown error gives
     * error_unexpected. Other replies return silently.
     */
    public static void processError(String result) throws UserException {
        if (result.startsWith("Error")) {
            int index = result.indexOf("BadAuthentication");
            if (index != -1)
                throw new UserException(R.string.error_login);
            index = result.indexOf("NotVerified");
            if (index != -1)
                throw new UserException(R.string.error_verify);
            index = result.indexOf("TermsNotAgreed");
            if (index != -1)
                throw new UserException(R.string.error_terms);
            throw new UserException(R.string.error_unexpected);
        }
    }

    /**
     * The token is the text between the first '=' and "CaptchaUrl". The URL starts 11 characters
     * after the start of "CaptchaUrl", skipping that word and the character after it, and runs up
     * to "Error". `substring` throws if these markers are missing or out of order.
     */
    public static void checkCaptcha(String result) throws CaptchaRequiredException {
        int index = result.indexOf("CaptchaRequired");
        if (index == -1)
            return;
        String captchaToken;
        String captchaURL;
        int start = result.indexOf('=');
        int location = result.indexOf("CaptchaUrl");
        int end = result.indexOf("Error");
        captchaToken = result.substring(start + 1, location);
        captchaURL = result.substring(location + 11, end);
        Bravazo.log("CaptchaToken: " + captchaToken);
        Bravazo.log("Captcha Url: " + captchaURL);
        throw new CaptchaRequiredException(captchaToken, captchaURL);
    }

    public static void logout(String uid) throws UserException {
    }

    public static boolean ping() {
        return false;
    }
}
