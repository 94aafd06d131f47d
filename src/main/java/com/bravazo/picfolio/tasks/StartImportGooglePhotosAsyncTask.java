/*
 * Prepares an import through a photo picker session. In the background it logs in again, checks
 * the account's picker scope, creates a session and saves its id. It then exchanges the session
 * URL for an import code by a form post to IMPORT_URL and checks whether imported folders exist.
 * On the UI thread it shows an error, asks the user to log in for picker access and launches a
 * login activity, or opens the import wizard with the session details. mNeedPickerLogin,
 * mImportCode and mHasFolders carry results from doInBackground to onPostExecute, which also reads
 * the public mStartWizard.
 */
package com.bravazo.picfolio.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.AltLoginActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.IProgress;
import com.bravazo.picfolio.ImportWizardActivity;
import com.bravazo.picfolio.PickerSession;
import com.bravazo.picfolio.R;
import com.bravazo.picfolio.SDKHelper;
import com.bravazo.picfolio.TVLoginActivity;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapBasicOperations;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class StartImportGooglePhotosAsyncTask extends CustomAsyncTask<Object, Void, PickerSession> {
    private       Activity  m_activity      = null;
    private       UserException m_exception     = null;
    private       Bravazo  m_bravazo;
    private       String    mAlbumId;
    private       String    mAlbumTitle;
    private       boolean   mNeedPickerLogin = false;

    public        boolean   mStartWizard = false;
    private       String    mImportCode = null;
    private       boolean   mHasFolders = false;

    /**
     * The field is static, so the constructor's remote-config value replaces this default for
     * every instance.
     */
    public static String    IMPORT_URL = "https://www.app-host.example/import-code";

    public StartImportGooglePhotosAsyncTask(Activity activity, Bravazo bravazo, String albumId, String albumTitle) {
        m_activity = activity;
        m_bravazo = bravazo;
        mAlbumId = albumId;
        mAlbumTitle = albumTitle;
        IMPORT_URL = RemoteConfig.string("tv_login_domain") + "/import-code";
    }

    @Override
    protected PickerSession doInBackground(Object... params) {
        try {
            if (isCancelled()) {
                return null;
            }
            Account account = m_bravazo.getAccount();
            // The scope flags checked below are read from the account after this login call.
            account.setExpired(true);
            SnapBasicOperations.login(m_activity, account, null);
            Bravazo.log("Morgan - is picker scope: " + account.isPickerScope() + " is migrated: " + account.isMigratedToPicker());

            // Missing scope is not an error here: the method returns null with the flag set, so
            // onPostExecute shows the login prompt instead of an error dialog.
            if (!account.isPickerScope()) {
                mNeedPickerLogin = true;
                return null;
            }
            try {
                PickerSession session = SnapImageOperations.getPickerSession(m_activity, m_bravazo);
                // A null session is returned without an import code, and onPostExecute then does
                // nothing.
                if (session == null) {
                    return session;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_activity).edit();
                editor.putString("lastSession", session.getId());
                editor.apply();
                // exchange the picker url for an import code
                String postData = "url=" + Uri.encode(session.getUrl()) + "&exchange=true";
                Map<String, String> header = new HashMap<String, String>();
                // The import code is the response body of the form post, sent with an empty header
                // map, and is passed on as the "code" extra.
                mImportCode = HttpUtils.postForm(IMPORT_URL, header, postData);
                try {
                    // A failed folder lookup is only logged. mHasFolders stays false, and the
                    // import continues.
                    SnapAlbum[] folders = Bravazo.INSTANCE.getRootAlbums(m_activity, 0, false, LocalTabHelper.TYPE_IMPORTED);
                    if (folders != null && folders.length > 0)
                        mHasFolders = true;
                } catch (UserException e) {
                    Bravazo.log("", e);
                }
                return session;
            } catch (UserException e) {
                // A scope error from the picker call is handled like missing scope. Any other
                // UserException is rethrown to the outer catch, which stores it.
                if (SystemUtils.exceptionContains(e, "ACCESS_TOKEN_SCOPE_INSUFFICIENT")) {
                    mNeedPickerLogin = true;
                    return null;
                }
                throw e;
            }
        } catch (UserException e) {
            m_exception = e;
        } catch (Throwable e) {
            Bravazo.log("Exception happened during StartPickerAsyncTask", e);
            // Any other failure is wrapped as an unexpected-error UserException with its cause, so
            // onPostExecute takes the same error path.
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PickerSession session) {
        ((IProgress) m_activity).stopProgress();
        if (isCancelled()) {
            return;
        }
        // Errors are checked before the login prompt. A message from exceptionMessage is shown
        // directly; otherwise checkException may handle the error, and if it does not, a generic
        // dialog shows the resource text.
        if (m_exception != null) {
            String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
            if (message != null) {
                SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
                return;
            }

            if (!Constants.checkException(m_exception, m_activity, m_bravazo, false)) {
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
            }
            return;
        }

        if (!isCancelled()) {
            if (mNeedPickerLogin) {
                MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
                        .title(com.bravazo.photos2.R.string.permission_needed)
                        .content(com.bravazo.photos2.R.string.login_picker_reminder)
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                // TV devices and the device type flagged in SharedConstants use
                                // the TV login screen. Others use the alternate login with
                                // google_auth set.
                                if (SDKHelper.isTV(m_activity) || SharedConstants.AMAZON_DEVICE) {
                                    intent.putExtra("migrated", false);
                                    intent.setClass(m_activity, TVLoginActivity.class);
                                } else {
                                    intent.putExtra("migrated", false);
                                    intent.putExtra("google_auth", true);
                                    intent.setClass(m_activity, AltLoginActivity.class);
                                }
                                // Request code 206 lets the calling activity recognise the login
                                // result.
                                m_activity.startActivityForResult(intent, 206);
                            }
                        })
                        .negativeText(com.bravazo.photos2.R.string.cancel)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the prompt only closes it, and nothing is launched.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                            }
                        })
                        .build();
                SharedConstants.roundCorners(dialog);
                dialog.show();
                return;
            }

            if (session == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(m_activity, ImportWizardActivity.class);
            // TRIAL is added only when starting the wizard for an account in trial.
            if (mStartWizard && IAP.isTrial(m_activity))
                intent.putExtra("TRIAL", true);
            if (mStartWizard)
                intent.putExtra("start", true);
            intent.putExtra("hasFolders", mHasFolders);
            intent.putExtra("albumId", mAlbumId);
            intent.putExtra("albumTitle", mAlbumTitle);
            intent.putExtra("pickUrl", session.getUrl());
            intent.putExtra("code", mImportCode);
            intent.putExtra("sessionId", session.getId());
            // Request code 716 marks a wizard start and 715 marks a plain import, so the result
            // handler can tell them apart.
            m_activity.startActivityForResult(intent, mStartWizard ? 716 : 715);
        }
    }
}
