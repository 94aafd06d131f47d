/*
 * Obtains a Google authorization code for an account and hands it to AltLoginAsyncTask, which
 * completes the login while this activity shows a progress dialog. With no intent data there are
 * three routes: the Google Sign-In client when the "google_auth" extra is set, TVLoginActivity on
 * TV, or otherwise an external browser. The browser route saves a random state in default
 * preferences and finishes this instance. The redirect then arrives as intent data in a new
 * onCreate, where the state is checked and the code is extracted. The progress dialog is tracked
 * through the IProgress methods and dismissed on pause, on destroy and before each new login.
 */
package com.bravazo.picfolio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.AccountFile;
import com.bravazo.picfolio.tasks.AltLoginAsyncTask;
import com.bravazo.sharedlibrary.Analytics;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Timer;

public class AltLoginActivity extends Activity implements IProgress
{
	/**
	 * Dialog shown by login while the async task runs; stopProgress dismisses it and resets it to
	 * null, so at most one tracked dialog exists at a time.
	 */
	private MaterialDialog m_progressDialog = null;
	private boolean m_started = false;
	/**
	 * True in adding mode; passed to AltLoginAsyncTask so the task knows the login adds an account
	 * rather than replacing one.
	 */
	private boolean m_add = false;
	/**
	 * True when an account file already exists, whether it parsed or threw; stays false only when
	 * the file is missing.
	 */
	private boolean m_edit = false;
	/**
	 * Request code for the Google Sign-In intent, matched in onActivityResult.
	 */
	public static final int RC_SIGN_IN = 11;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		SelectAlbumActivity.checkLogging(this);

		setContentView(R.layout.altlogin);
		final Intent intent = getIntent();

		// The static AccountsActivity.ADDING flag outlives this instance, which launchBrowser
		// finishes, so the instance that later receives the redirect still enters adding mode;
		// login clears it.
		if (intent.getBooleanExtra("add", false) || AccountsActivity.ADDING)
		{
			m_add = true;
			AccountsActivity.ADDING = true;
		}
		
		// On Amazon Windows builds without the com.amazon.cloud9 package, no login is attempted:
		// the dialog's positive button opens a store page and finishes, and cancelling just
		// finishes.
		if (Constants.AMAZON_STORE && Constants.WINDOWS && !isPackageInstalled("com.amazon.cloud9"))
		{
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.browser_required_title)
					.content(R.string.browser_required_desc)
					.positiveText(R.string.get_silk)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.amazon.cloud9&ie=UTF8&camp=1789&creative=9325&creativeASIN=B01M35MQV4&linkCode=as2&tag=YOUR_AFFILIATE_TAG&linkId=YOUR_LINK_ID"));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							finish();
						}
					})
					.cancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					})
					.positiveFocus(true)
					.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
		else
		{
            try
            {
				// Only success or failure matters here; the returned account list is discarded.
				AccountFile.read(AltLoginActivity.this, PreferenceManager.getDefaultSharedPreferences(AltLoginActivity.this), SDKHelper.openFileInput(this, AccountFile.FILENAME));
				m_edit = true;
            }
            catch (FileNotFoundException e)
            {
            	Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
            }
            catch (Throwable e)
            {
            	// A file that exists but cannot be read still counts as editing, and the stored
            	// "googleAuth" preference and the "googleAuth"/"istv" session flags are cleared.
            	Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", e);
            	m_edit = true;
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    			editor.remove("googleAuth");
    			SDKHelper.commit(editor);
    			SDKHelper.setSessionBoolean(this, "googleAuth", false);
    			SDKHelper.setSessionBoolean(this, "istv", false);
            }

            // No data means a fresh login request; data means the browser redirect carrying the
            // authorization code.
            Uri uri = intent.getData();
			if (uri == null)
			{
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean doneSomething = false;
				
				if (intent.getBooleanExtra("google_auth",  false))
				{
		            try
		            {
		        		// Asks for a server auth code for OAUTH_GOOGLE_CLIENTID (forcing a
		        		// refresh-token-capable code) plus the photos library and email scopes.
		        		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		        				.requestServerAuthCode(Constants.OAUTH_GOOGLE_CLIENTID,  true)
		        				.requestScopes(new Scope("https://www.googleapis.com/auth/photoslibrary"), new Scope("https://www.googleapis.com/auth/userinfo.email"))
		        				.build();
		        		final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
		        		// Signing out first makes the account chooser appear again; the sign-in
		        		// intent is started only after sign-out completes.
		        		googleSignInClient.signOut().addOnCompleteListener(this, 
		        				new OnCompleteListener<Void>() 
		        		{
							@Override
							public void onComplete(Task<Void> task)
							{
				                Intent signInIntent = googleSignInClient.getSignInIntent();
				                startActivityForResult(signInIntent, RC_SIGN_IN);
				    		}
		        		});
		                // Set as soon as the listener is registered, so the TV or browser fallback
		                // runs only when building the client threw.
		                doneSomething = true;
		            }
		            catch (Throwable t)
		            {
		            	Bravazo.log("Google Auth Failed", t);
		    			Analytics.logEvent("google_auth_failed");
		            }
				}
				
				if (doneSomething)
				{
					// sign-in result arrives in onActivityResult
				}
	            else if (SDKHelper.isTV(this))
				{
					intent.setClass(this, TVLoginActivity.class);
					startActivity(intent);
				}
				else
				{
					launchBrowser();
				}
			}
			else
			{
				String url =  intent.getDataString();
	
				String tag = "code=";
				// Worked case: "...?state=s1&code=4%2Fab&scope=x" gives "4%2Fab&scope=x" after the
				// tag, then "4%2Fab" up to the '&', then "4/ab" once decoded. Because of
				// short-circuit evaluation, the saved state is checked and consumed only when a
				// code is present.
				int idx = url.indexOf(tag);
				if (idx != -1 && stateMatches(url))
				{
					int end = idx + tag.length();
					url = url.substring(end);
					idx = url.indexOf("&");
					if (idx > 0)
						url = url.substring(0, idx);
					url = Uri.decode(url);
					
					login(url);
				}
			}
		}
	}

	/**
	 * Returns true when the package manager finds the package, false on NameNotFoundException.
	 */
	public boolean isPackageInstalled(String packagename)
	{
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the state parameter of the redirect with the one saved by launchBrowser. The saved
	 * value is used once.
	 */
	private boolean stateMatches(String url)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String expected = prefs.getString("oauthState", null);
		// The saved state is removed before any check, so a missing parameter or mismatch also
		// consumes it and a repeated redirect with the same state fails.
		SDKHelper.commit(prefs.edit().remove("oauthState"));
		String tag = "state=";
		int idx = url.indexOf(tag);
		if (expected == null || idx == -1)
			return false;
		// Taken from the first "state=" up to the next '&' and URI-decoded before an exact
		// comparison.
		String state = url.substring(idx + tag.length());
		idx = state.indexOf("&");
		if (idx > 0)
			state = state.substring(0, idx);
		return expected.equals(Uri.decode(state));
	}
	@Override
	public void stopProgress() 
	{
		// Dismiss errors are only printed; the field is still reset, so repeated calls do nothing.
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}
	
	@Override
	public void setProgress(MaterialDialog progress) 
	{
		// Replaces the tracked dialog without dismissing the previous one.
		m_progressDialog = progress;
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
		m_started = false;
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}


	Timer mTimer;

    /**
     * Builds a Google OAuth authorization URL without a state parameter. The TV variant uses the
     * TV client id, a fixed redirect and offline access. Scopes are PICKER_SCOPES past the picker
     * cutoff, else MIGRATION_SCOPES when the picker is enabled, else OAUTH_SCOPES.
     */
    public static String getUrl(Context context, boolean istv)
    {
		String client_id = istv ? Constants.TV_CLIENT_ID : Constants.OAUTH_CLIENTID;
		String redirect_uri = istv ? "https://www.oauth.example/oauth-callback/" : Constants.OAUTH_REDIRECT;
		String offline = istv ? "&access_type=offline" : "";
		String prompt = "&prompt=" + Uri.encode("select_account consent");
        String scope = Constants.OAUTH_SCOPES;
        if (Constants.isPastPickerCutoff())
        {
            scope = Constants.PICKER_SCOPES;
        }
        else if (Constants.enablePicker(context))
        {
            scope = Constants.MIGRATION_SCOPES;
        }
		return "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=" + client_id + offline + prompt + "&redirect_uri=" + redirect_uri + "&scope=" + Uri.encode(scope);
    }

	private void launchBrowser()
    {
		try
		{
			// 130 random bits written in base 32 give at most 26 characters; they are committed
			// before the browser starts so the redirect instance can compare them.
			String state = new BigInteger(130, new SecureRandom()).toString(32);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("oauthState", state);
			SDKHelper.commit(editor);
			String url = getUrl(this, false) + "&state=" + state;
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			// On Amazon Windows builds that have com.amazon.cloud9 installed, the intent goes to
			// that package instead of the default browser.
			if (Constants.AMAZON_STORE && Constants.WINDOWS && isPackageInstalled("com.amazon.cloud9"))
				intent.setPackage("com.amazon.cloud9");
			
			startActivity(intent);
			// This instance ends here; the code comes back later through a new intent with data.
			finish();
		}
		catch (Throwable e)
		{
			// Any failure to start a browser is logged and shown in a dialog whose OK button
			// finishes the activity.
			Bravazo.log("", e);

			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.app_name)
					.content("Unable to launch a web browser to complete the login. The device must have a browser or Google Play Services installed in order to log into Google.")
					.positiveText(R.string.dialog_ok)
					.positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							finish();
						}
					})
					.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the Google Sign-In result is handled; every other request goes to the superclass.
		if (requestCode == RC_SIGN_IN)
		{
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try
            {
                // Throws ApiException when sign-in failed; on success the account's server auth
                // code goes to login with google_auth set.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                final String code = account.getServerAuthCode();
                login(code, true);
            }
            catch (ApiException e)
            {
            	if (e.getStatusCode() == 12501) // user cancelled
            	{
            		Intent i = new Intent(AltLoginActivity.this, SelectAlbumActivity.class);
            		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(i);
            		finish();
            	}
            	else if (e.getStatusCode() == 16)
            	{
            		// Status 16 gets the same handling as cancellation: back to
            		// SelectAlbumActivity with CLEAR_TOP.
            		Intent i = new Intent(AltLoginActivity.this, SelectAlbumActivity.class);
            		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(i);
            		finish();
            	}
            	else
            	{
            		// Any other sign-in failure is logged and falls back to TVLoginActivity on TV
            		// or the browser flow elsewhere.
            		Analytics.logEvent("google_auth_failed2");
            		Bravazo.log("",  e);
    	            if (SDKHelper.isTV(this))
    	            {
    					Intent intent = new Intent();
    					intent.setClass(this, TVLoginActivity.class);
    					startActivity(intent);
    	            }
    	            else
                	launchBrowser();
            	}
            }
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	

	/**
	 * Browser-redirect entry point, so google_auth is false.
	 */
	public void login(final String url)
	{
		login(url, false);
	}
	
	/**
	 * Clears adding mode, replaces any open progress dialog with a new one, and starts the async
	 * task with the code and the add and edit flags.
	 */
	public void login(final String url, boolean google_auth)
	{
		AccountsActivity.ADDING = false;

		String title = getResources().getString(R.string.settings_account); 
		String message = getResources().getString(R.string.loggingin);
		stopProgress();
		m_progressDialog = MyProgressDialog.show(AltLoginActivity.this, title, message, true, false);
		new AltLoginAsyncTask(this, url, m_add, m_edit, google_auth, false).execute();
	}
}
