/*
 * Abstract base for screens that show a grid of albums for one account. onCreate builds the
 * layout, routes swipe-to-refresh to refresh(), gets the Bravazo instance for the account passed
 * in the intent, sets up the grid and starts the first load. Each load dismisses any open progress
 * dialog, shows a new one kept in m_progressDialog, and hands the work to the subclass through
 * launchAsyncLoad. stopProgress and setProgress expose that dialog through IProgress, and onPause
 * dismisses it. Tapping a grid item opens ThumbnailActivity for that album.
 */
package com.bravazo.picfolio;

import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;

import java.util.List;

public abstract class BaseGroupActivity extends AppCompatActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	public List<Account> m_accounts = null;
    public Bravazo m_bravazo = null;

    /**
     * Holds at most one dialog; populateList dismisses the previous one before storing a new one
     * here.
     */
    public MaterialDialog m_progressDialog = null;
    public boolean m_albumLaunch = false;
    public SnapAlbum m_albums[] = null;

    private SwipeRefreshLayout mSwipeLayout;
    
    /**
     * populateList passes false on the first load and true when the load comes from refresh().
     */
    abstract public void launchAsyncLoad(boolean keyinfo);
    abstract public void displayIntroDialog();

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		configView();
		
	    // A swipe takes the same path as an IRefresh caller: refresh(), then a reload with keyinfo
	    // true.
	    mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
	    mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	refresh();
	        }
	    });
	    
		// The account arrives serialized in the starting intent, and whatever is found, including
		// null, goes straight to Bravazo.getInstance.
		Account account = (Account)getIntent().getSerializableExtra("account");
		// This must be set before populateList below, because stopProgress logs through m_bravazo.
		m_bravazo = Bravazo.getInstance(this, account);
		
        findViewById(R.id.header).setVisibility(View.GONE);
        getListView().setOnItemClickListener(this);
        getListView().setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
		registerForContextMenu(getListView());

		populateList();
	}
    public void configView() {
        android.view.WindowManager windowManager = (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);
        
        findViewById(R.id.grid).setVisibility(View.VISIBLE);
    }
    /**
     * Looks up R.id.grid on every call, so the layout's grid view must be an AbsListView or the
     * cast throws.
     */
    public AbsListView getListView() {
        android.view.WindowManager windowManager = (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        DisplayMetrics dis = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dis);
        
    	return (AbsListView)findViewById(R.id.grid);
    }
    

    public ListAdapter getListAdapter() {
    	return getListView().getAdapter();
    }
    
    public void setListAdapter(ListAdapter adapter) {
    	getListView().setAdapter(adapter);
    }    	


	/**
	 * Only the first load shows the intro dialog, and it loads with keyinfo false.
	 */
	public void populateList() {
		displayIntroDialog();
		populateList(false);
	}
	
	public void populateList(boolean keyinfo) {
		stopProgress();
		String lt = getResources().getString(R.string.loadingtitle);
		String l = getResources().getString(R.string.loading);
		// Stored so that stopProgress, whether called by the subclass or by onPause, can dismiss
		// it later.
		m_progressDialog = MyProgressDialog.show(this, lt, l, true, false);
		launchAsyncLoad(keyinfo);
	}

    /**
     * Returns m_albums only while m_albumLaunch is true, otherwise null.
     */
    public SnapAlbum[] getAlbums() {
    	SnapAlbum[] albums = null;
    	if (m_albumLaunch) {
    		albums = m_albums;
    	}
    	return albums;
    }
    
    /**
     * Does nothing when no dialog is tracked, so the swipe spinner is reset only here, together
     * with the dialog. An exception from dismiss is printed, and the field is still cleared, so a
     * second call does nothing.
     */
    public void stopProgress() {
    	m_bravazo.log("SelectAlbumActivity::stopProgress " + m_progressDialog);
        if (m_progressDialog != null) {
            try {
                mSwipeLayout.setRefreshing(false);
            	m_progressDialog.dismiss();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }
    
    public void setProgress(MaterialDialog dialog) {
    	m_bravazo.log("SelectAlbumActivity::set progressDialog " + m_progressDialog);
    	m_progressDialog = dialog;
    }
    
    public void checkDialog() {
    	
    }

	@Override
	protected void onPause() {
        // Dismissing here means no progress dialog stays open once the activity leaves the
        // foreground.
        stopProgress();
		super.onPause();
       
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	public void launchAlbum(SnapAlbum album) {
		Intent intent = new Intent();
	    intent.setClass(this, ThumbnailActivity.class);
	    intent.putExtra("account", m_bravazo.getAccount());
	    intent.putExtra("album", album);
	    // Request code 202; the result is only passed on to super in onActivityResult.
	    startActivityForResult(intent, 202);
	}
	
	public Bravazo getSmugMug() {
		return m_bravazo;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter's items must be SnapAlbum, or the cast on the next line throws.
		BaseAdapter adapter = (BaseAdapter)((AbsListView)getListView()).getAdapter();
		SnapAlbum album = (SnapAlbum)adapter.getItem(position);
		launchAlbum(album);
	}

	@Override
	public void refresh() {
        // Unlike populateList(), a refresh shows a toast-style message instead of the intro dialog
        // and reloads with keyinfo true.
        Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
        populateList(true);
	}

	@Override
	public boolean onSearchRequested() {
		// The search key opens SearchActivity for the same account, and returning true marks the
		// request as handled.
		Intent i = new Intent(this, SearchActivity.class);
	    i.putExtra("account", m_bravazo.getAccount());
	    startActivity(i);
		return true;
	}

}
