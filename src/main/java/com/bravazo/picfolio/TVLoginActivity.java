/*
 * Implements a device-code login screen. onCreate takes both endpoints from the "tv_login_domain"
 * remote config value, shows a progress dialog and starts LoginTVAsyncTask. displayDeviceCode
 * shows the code, plus a QR code on TV when remote config allows it. It then starts a Timer that
 * posts the code to CHECK_URL. A non-empty reply stops the timer and goes to login on the UI
 * thread. login parses the reply as key=value pairs and hands the decoded code to
 * AltLoginAsyncTask. The timer also shows a timeout dialog once the expiry window has passed.
 */
package com.bravazo.picfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import chtgupta.qrutils.qrview.ErrorCorrection;
import chtgupta.qrutils.qrview.QRParams;
import chtgupta.qrutils.qrview.QRView;
import chtgupta.qrutils.qrview.QRViewListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.tasks.AltLoginAsyncTask;
import com.bravazo.picfolio.tasks.LoginTVAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * IProgress lets the async tasks install or dismiss the single progress dialog held in
 * m_progressDialog.
 */
public class TVLoginActivity extends AppCompatActivity implements IProgress {
    /**
     * Both defaults are replaced in onCreate. They are static, so every instance and every caller
     * sees the last assigned values.
     */
    public static String DEVICE_URL = "https://www.tvlogin.example/device";
    public static String CHECK_URL = "https://www.tvlogin.example/check";
    private MaterialDialog m_progressDialog = null;
    private TimerTask m_timerTask = null;
    private Timer m_timer = null;
    /**
     * Set when the code is shown. The expiry check in the timer task measures from here.
     */
    private long m_startTime = 0;
    public boolean m_add = false;
    public boolean m_edit = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so both URLs are ready before the login task is started
        // below.
        DEVICE_URL = RemoteConfig.string("tv_login_domain")+"/device";
        CHECK_URL = RemoteConfig.string("tv_login_domain")+"/check";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvlogin);
        if (SDKHelper.isTV(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            TextView label = (TextView) findViewById(R.id.code_label);
            label.setText(com.bravazo.photos2.R.string.tvlogin_phone);
        }
        Intent intent = getIntent();
        // Passed unchanged to AltLoginAsyncTask in login.
        m_add = intent.getBooleanExtra("add", false);

        // Stays visible until stopProgress runs, from the task, onPause, login or onDestroy.
        m_progressDialog = MyProgressDialog.show(this, "", getResources().getString(R.string.retrieving_code), true, false);
        new LoginTVAsyncTask(this).execute();

    }

    public void displayDeviceCode(final String code) {
        // Restarting the clock here means the expiry window counts from when the code appears, not
        // from onCreate.
        m_startTime = System.currentTimeMillis();
        View layout = findViewById(R.id.layout);
        layout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.code)).setText(code);

        final LinearLayout qrLayout = (LinearLayout) findViewById(R.id.qrlayout);
        // The QR code is built only on TV and only when "allow_qr_login" is on. Otherwise its
        // layout is hidden.
        if (SDKHelper.isTV(this) && RemoteConfig.bool("allow_qr_login")) {
            QRView qrView = new QRView(this);
            qrLayout.addView(qrView, ViewGroup.LayoutParams.WRAP_CONTENT);

            qrView.setSize(220, QRParams.DP); // set fixed sized of 220dp
            qrView.setErrorCorrectionLevel(ErrorCorrection.M);
            qrView.setQRForegroundColor(Color.BLACK);
            qrView.setQRBackgroundColor(Color.WHITE);
            // This uses DEVICE_URL, so the QR code points to the same domain that is polled.
            String data = DEVICE_URL + "?code=" + code;
            qrView.setData(data);
            qrView.addListener(new QRViewListener() {
                @Override
                public void onQRInitiated() {

                }

                @Override
                public void onQRGenerated(Bitmap bitmap) {
                    // The layout is made visible only after the bitmap exists, and onError hides
                    // it again.
                    qrLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onQRGenerating() {

                }

                @Override
                public void onError() {
                    Bravazo.log("Unable to generate qr code");
                    qrLayout.setVisibility(View.GONE);
                }
            });
            qrView.build();
        } else {
            qrLayout.setVisibility(View.GONE);
        }

        // run executes on the Timer's background thread. The network check in completed happens
        // there, and every UI change is posted with runOnUiThread.
        m_timerTask = new TimerTask() {
            @Override
            public void run() {
                // While offline, each tick only shows a toast. The expiry branch is not reached
                // until connectivity returns.
                if (!SDKHelper.isConnected(TVLoginActivity.this)) {
                    TVLoginActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TVLoginActivity.this, com.bravazo.photos2.R.string.error_no_internet_available, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (completed(code)) {
                    m_timerTask.cancel();
                    m_timer.cancel();
                } else if (System.currentTimeMillis() - m_startTime > RemoteConfig.number("tv_login_expire") * 1000L) {
                    TVLoginActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Constants.showOKDialog(TVLoginActivity.this, R.string.app_name, com.bravazo.photos2.R.string.tvtimeout, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TVLoginActivity.this.finish();
                                }
                            });
                        }
                    });
                    m_timerTask.cancel();
                    m_timer.cancel();
                }
            }
        };
        m_timer = new Timer();
        // The delay and the period are remote config values in seconds. Polling is stopped by
        // cancelling m_timerTask and m_timer.
        m_timer.scheduleAtFixedRate(m_timerTask, RemoteConfig.number("tv_login_delay") * 1000L, RemoteConfig.number("tv_login_repeat") * 1000L);
    }

    /**
     * Posts "code=<code>" as a form to CHECK_URL. Any non-empty reply counts as authorised and is
     * passed to login on the UI thread. Exceptions are logged and return false, so polling
     * continues. A null reply also ends up here, as a caught NullPointerException.
     */
    public boolean completed(final String code) {
        try {
            String ret = HttpUtils.postForm(CHECK_URL, new HashMap<String, String>(), "code=" + code);
            if (!ret.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login(ret);
                    }
                });
                return true;
            }
        } catch (Throwable e) {
            Bravazo.log("", e);
        }
        return false;
    }

    @Override
    public void stopProgress() {
        // dismiss can throw once the activity window is gone, so the error is printed and ignored.
        // Setting the field to null makes repeated calls do nothing.
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    @Override
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * Passes the result of the launched login flow back to this activity's caller, then closes the
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        stopProgress();
        setResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Back asks for confirmation first. "No" just closes the dialog and polling continues.
     * Analytics events are logged only while "introDialog" is true.
     */
    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("introDialog", true))
            Analytics.logEvent("login_tv_back");
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.connect)
                .content(com.bravazo.photos2.R.string.tv_login_warning)
                .positiveText(R.string.dialog_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (prefs.getBoolean("introDialog", true))
                            Analytics.logEvent("login_tv_back_yes");
                        // Only the task is cancelled here. The Timer itself is cancelled in
                        // onDestroy, which finish leads to.
                        if (m_timerTask != null)
                            m_timerTask.cancel();
                        finish();
                    }
                }).negativeText(R.string.dialog_no)
                .negativeFocus(true).build();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
        dialog.show();
    }

    @Override
    protected void onPause() {
        stopProgress();
        super.onPause();
    }

    /**
     * Stops polling so no check or timeout dialog fires after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (m_timerTask != null) {
            m_timerTask.cancel();
        }
        if (m_timer != null) {
            m_timer.cancel();
        }
        stopProgress();
        super.onDestroy();
    }

    /**
     * Splits on "&" and then "=", without URL decoding. For example, "code=a%2Fb&tester=x" gives
     * {code: a%2Fb, tester: x}. A token without a value, such as "flag", is dropped, and "a=b=c"
     * keeps only a→b. Empty tokens are skipped, and a repeated key keeps its last value.
     */
    public static Map<String, String> parseParameters(String s) {
        StringTokenizer st = new StringTokenizer(s, "&");
        Map<String, String> params = new HashMap<>();
        while (st.hasMoreElements()) {
            String t = st.nextToken();
            StringTokenizer st1 = new StringTokenizer(t, "=");
            if (st1.hasMoreElements()) {
                String key = st1.nextToken();
                if (st1.hasMoreElements()) {
                    String value = st1.nextToken();
                    params.put(key, value);
                }
            }
        }
        return params;
    }

    /**
     * The reply is the query-style string returned by CHECK_URL.
     */
    public void login(String code) {
        AccountsActivity.ADDING = false;
        Map<String, String> parameters = parseParameters(code);
        try {
            String tester = parameters.get("tester");
            // A "tester" entry replaces the auth code with "tester". It also stores its value as
            // the session refresh token, with a session expiry of 0.
            if (tester != null) {
                parameters.put("code", "tester");
                SDKHelper.setSessionLong(this, "sessionExpires", 0L);
                SDKHelper.setSessionString(this, "refreshToken", tester);
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        try {
            // Any dialog still open is dismissed first, so only one progress dialog is ever held.
            stopProgress();
            m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.settings_account), getResources().getString(R.string.loggingin), true, false);
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        // Uri.decode reverses the percent-encoding that parseParameters leaves in place.
        String authCode = Uri.decode(parameters.get("code"));
        AltLoginAsyncTask task = new AltLoginAsyncTask(this, authCode, m_add, m_edit, false, true);
        task.execute();
    }
}
