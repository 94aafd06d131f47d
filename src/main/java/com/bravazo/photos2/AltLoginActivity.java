/*
 * Runs an OAuth sign-in inside a web view and hands the returned authorization code to
 * AltLoginAsyncTask. onCreate first records whether an account file can be read (m_edit) and
 * whether the caller asked to add an account (m_add). Only when the intent carries no data URI
 * does it clear cookies, load the authorization URL and watch each page start for "code=". The
 * first such URL triggers login, which swaps the loading dialog for a logging-in dialog and starts
 * the task with both flags. m_progressDialog is shared by the page-progress callback,
 * stopProgress, setProgress and login.
 */
package com.bravazo.photos2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.photos2.operations.SmugMug;
import com.bravazo.photos2.storage.AccountFile;
import com.bravazo.photos2.tasks.AltLoginAsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AltLoginActivity extends Activity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	private WebView m_webView = null;
	/**
	 * Set once a code has been captured so that later page starts carrying "code=" do not start a
	 * second login; it is reset in onDestroy.
	 */
	private boolean m_started = false;
	private boolean m_add = false;
	private boolean m_edit = false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.altlogin);
		Intent intent = getIntent();
		// Stays false unless the caller passes "add" as true, as AccountsActivity does.
		if (intent.getBooleanExtra("add", false)) m_add = true;
		
		try
		{
			FileInputStream fis = SDKHelper.openFileInput(this, AccountFile.FILENAME);
			// m_edit becomes true only if the file opens and reads without throwing; a missing or
			// unreadable file leaves it false and is only logged.
			AccountFile.read(fis);
			m_edit = true;
		}
		catch (FileNotFoundException e)
		{
			SmugMug.log("Account file " + AccountFile.FILENAME + " was not found.");
		} 
		catch (Throwable t)
		{
			SmugMug.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		}
		if (intent.getData() == null)
    	{
			// Clearing cookies makes the sign-in page open without a session left over from an
			// earlier login.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			
			// The code comes back on the localhost redirect URL, which onPageStarted below reads;
			// the two scopes are joined with a literal "+".
			String oauthUrl = "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id="+Constants.OAUTH_CLIENTID+"&redirect_uri="+Uri.encode("http://localhost")+"&scope="+Uri.encode("https://www.googleapis.com/auth/userinfo.email")+"+"+Uri.encode("http://picasaweb.google.com/data/");
    		
    		m_webView = (WebView)findViewById(R.id.webview);
    		m_webView.getSettings().setJavaScriptEnabled(true);
    		m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    		m_webView.getSettings().setUseWideViewPort(true);
    		m_webView.getSettings().setBlockNetworkImage(false);
    		m_webView.getSettings().setLoadsImagesAutomatically(true);
    		m_webView.requestFocus(View.FOCUS_DOWN);
    		m_webView.getSettings().setSaveFormData(false);
    		m_webView.getSettings().setSavePassword(false);
    		
    		m_webView.setWebChromeClient(new WebChromeClient()
    		{
    			@Override
    			public void onProgressChanged(WebView view, int progress)
    			{
    				// A dialog appears only when progress is reported below 80 with none showing,
    				// is relabelled on each later report, and closes at 100. For example, reports
    				// of 30, 60 and 100 show "Loading 30%", then "Loading 60%", then dismiss it,
    				// while a first report of 90 shows nothing.
    				if (m_progressDialog != null)
    				{
    					m_progressDialog.setMessage("Loading " + progress + "%");
    					if (progress == 100)
    					{
    						m_progressDialog.dismiss();
    						m_progressDialog = null;
    					}
    				}
    				else if (progress < 80)
    				{
    					stopProgress();
    					m_progressDialog = MyProgressDialog.show(AltLoginActivity.this, null, "Loading "+ progress + "%", true, false);
    				}
    			}
    		});
    		m_webView.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
	
			        // Down and up touches give the web view focus if it lacks it; returning false
			        // leaves the touch for the web view to handle as usual.
			        switch (event.getAction()) 
		            {
		                case MotionEvent.ACTION_DOWN:
		                case MotionEvent.ACTION_UP:
		                    if (!v.hasFocus()) 
		                    {
		                        v.requestFocus();
		                    }
		                    break;
		            }
		            return false;
				}
			});
    		m_webView.setWebViewClient(new WebViewClient()
    		{
    			@Override
    			public void onPageStarted(WebView view, String url, Bitmap favicon) 
    			{
    				if (url != null && (url.indexOf("code=") != -1) && !m_started)
    				{
    					m_started = true;
					    
    					// Everything after "code=" up to the end of the URL is taken and
    					// URL-decoded, so a URL ending in "code=a%2Fb" yields "a/b".
    					int index = url.indexOf("code=");
					    String code = url.substring(index + 5);
						code = Uri.decode(code);
					    
					    // stop progress updates from the web view
    					m_webView.setWebChromeClient(new WebChromeClient());
					    login(code);
					    // The web view is hidden once login starts, so the redirect page does not
					    // stay on screen.
					    m_webView.setVisibility(View.GONE);
    				}
    				else
    					super.onPageStarted(view, url, favicon);
    			}
    		});
    		m_webView.loadUrl(oauthUrl);
    	}
    }
    
	public void stopProgress()
	{
		if (m_progressDialog != null)
    	{
			try { m_progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
			// Nulled so that the page-progress callback treats the dialog as gone.
			m_progressDialog = null;
    	}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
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
    	// m_webView is only set when the intent had no data, so it can still be null here.
    	if (m_webView != null)
    		m_webView.destroy();
    	stopProgress();
    	// Cleared so that a code can be captured again.
    	m_started = false;
    	super.onDestroy();
    }
    
    public void login(String code)
    {
    	String title = getResources().getString(R.string.settings_account);
    	String message = getResources().getString(R.string.loggingin);
		// Any page-loading dialog is closed first, so the logging-in dialog is the only one
		// m_progressDialog refers to.
		stopProgress();
    	m_progressDialog = MyProgressDialog.show(this, title, message, true, false);
    	// m_add comes from the caller's "add" extra, and m_edit tells the task whether an account
    	// file was read in onCreate.
    	new AltLoginAsyncTask(this, code, m_add, m_edit).execute();
    }
}
