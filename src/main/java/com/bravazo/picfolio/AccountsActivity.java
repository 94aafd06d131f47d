/*
 * Lists the stored accounts through AccountsAdapter and lets the user add another by opening
 * AltLoginActivity for a result. A successful add (request code 201) leads on to
 * SelectAlbumActivity. The static ADDING flag is raised when the add flow starts and cleared when
 * this activity is destroyed. A progress dialog can be handed in through setProgress; it is
 * dismissed by stopProgress, which also runs on pause.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.adapters.AccountsAdapter;

public class AccountsActivity extends AppCompatListActivity implements IProgress
{
    /**
     * Public and static, so it can be read outside this activity while the login screen is open;
     * it stays true from the add click until onDestroy.
     */
    public static boolean ADDING = false;

    private MaterialDialog m_progressDialog = null;

    @Override
    protected void onDestroy() {
        ADDING = false;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.accounts);
        SDKHelper.homeUp(this);
        setTitle(R.string.settings_account);

        final SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View mainLayout = (View)findViewById(R.id.mainLayout);
        // Padding comes from the "calibrate" preference, with extra top padding on TV. For
        // example, calibrate 10 gives 10 on the left, right and bottom, and 10 plus 8 scaled to
        // the screen density on top.
        int scale = options.getInt("calibrate", 0);
        int top = scale;
        if (SDKHelper.isTV(this))
            top += SDKHelper.scaleToDPI(this, 8);
        mainLayout.setPadding(scale, top, scale, scale);

        Button add = (Button)findViewById(R.id.add);
        add.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(AccountsActivity.this);

                //without a current user and with auto upload on, show a warning before adding
                String currentUser = options.getString("currentUser", null);
                boolean autoUpload = options.getBoolean("autoupload", false);
                // With no current user and auto upload on, the login only starts from the dialog's
                // OK button; closing the dialog any other way adds nothing.
                if (currentUser == null && autoUpload) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(AccountsActivity.this)
                            .content(R.string.default_auto_uploads)
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    ADDING = true;
                                    Intent intent = new Intent();
                                    intent.setClass(AccountsActivity.this, AltLoginActivity.class);
                                    intent.putExtra("add", true);
                                    // Request code 201 must match the check in onActivityResult,
                                    // or a finished login will not move on to album selection.
                                    AccountsActivity.this.startActivityForResult(intent, 201);
                                }
                            });
                    MaterialDialog dialog = builder.build();

                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
                else {
                    ADDING = true;
                    Intent intent = new Intent();
                    intent.setClass(AccountsActivity.this, AltLoginActivity.class);
                    intent.putExtra("add", true);
                    AccountsActivity.this.startActivityForResult(intent, 201);
                }
            }
        });

        getListView().setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));

        // FOCUS_AFTER_DESCENDANTS lets a row's own buttons take focus before the list does, which
        // D-pad navigation relies on.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        refresh();

        // On TV the initial focus goes to the action bar rather than the first list row.
        if (SDKHelper.isTV(this)) {
            View actionbar = findViewById(R.id.actionbar);
            actionbar.requestFocus();
        }
    }
    /**
     * Only RESULT_OK for request 201 opens album selection. FLAG_ACTIVITY_CLEAR_TOP reuses an
     * existing SelectAlbumActivity in the task by clearing the activities above it. Any other
     * result falls straight through to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 201)
            {
                Intent aintent = new Intent(this, SelectAlbumActivity.class);
                aintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(aintent);

            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Builds a fresh adapter on every call, so account changes show without keeping the old
     * adapter. It also replaces the title set in onCreate.
     */
    public void refresh()
    {
        setListAdapter(new AccountsAdapter(this));
        setTitle(R.string.account_changeaccount);
    }
    /**
     * A dismiss that throws, for instance when the dialog's window is already gone, is logged and
     * ignored so that onPause still completes.
     */
    public void stopProgress()
    {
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
        }
    }
    protected void onPause()
    {
        stopProgress();
        super.onPause();
    }
    public void setProgress(MaterialDialog progressDialog)
    {
        m_progressDialog = progressDialog;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
