/*
 * Starts an ExoUtils preload of one video in the background, choosing the source by where the
 * image lives: a network share, local storage or the remote service. For remote videos it builds
 * the URL, and it may swap the =dv variant for =m22 when a remote-config check finds the URL
 * missing or preferences record a capability or decoder problem. It also attaches a cache key when
 * the gallery adapter allows caching. onPostExecute does nothing with the result, and errors are
 * only logged.
 */
package com.bravazo.picfolio.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;

import com.bravazo.picfolio.CastActivity;
import com.bravazo.picfolio.Constants;
import com.bravazo.picfolio.GalleryActivity;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import com.bravazo.picfolio.ThumbnailActivity;
import com.bravazo.picfolio.adapters.GalleryListAdapter;
import com.bravazo.picfolio.data.SnapAlbum;
import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.picfolio.exceptions.UserException;
import com.bravazo.picfolio.operations.SnapImageOperations;
import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

public class PreloadVideoTask extends CustomAsyncTask<Object, Void, Object>
{
	private CastActivity m_activity = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	private SnapImage m_image = null;

	/**
	 * Both constructors take the account and album from the launching screen and load ExoUtils
	 * capabilities before any preload runs.
	 */
	public PreloadVideoTask(GalleryActivity ga, SnapImage image)
	{
		m_activity = ga;
		m_image = image;
		m_bravazo = ga.getBravazo();
		m_album = ga.getAlbum();
		ExoUtils.loadCapabilities();
	}

	public PreloadVideoTask(ThumbnailActivity ta, SnapImage image)
	{
		m_activity = ta;
		m_image = image;
		m_bravazo = ta.getBravazo();
		m_album = ta.getSmugAlbum();
		ExoUtils.loadCapabilities();
	}

	@Override
	protected Object doInBackground(Object... arg0)
	{
		String url = null;
		try
		{
			if (!isCancelled())
			{
				String name = (String)m_image.get("name");
				if (name != null)
				{
					// Lower-casing makes the extension test case-insensitive, so MPEG files are
					// never preloaded.
					name = name.toLowerCase();
					if (name.endsWith(".mpg") || name.endsWith(".mpeg"))
						return null;
				}

				if (PhotoUtils.isNetwork(m_image.m_data))
				{
					// The preload is keyed by image id with "network" in place of a URL, and
					// "network" is returned even when no source factory was built.
					DataSource.Factory dsf = LoadSMBPhotos.exoSourceFactory(m_activity.getApplicationContext(), m_image.m_data);
					if (dsf != null)
						ExoUtils.startPreload(m_activity.getApplicationContext(), (String) m_image.get("id"), "network", null, dsf);
					return "network";
				}
				else if (PhotoUtils.isLocal(m_image.m_data))
				{
					url = PhotoUtils.uri(m_image.m_data);
					ExoUtils.startPreload(m_activity.getApplicationContext(), (String) m_image.get("id"), url, null);
					return url;
				}
				else
				{
					// In picker mode or past the picker cutoff, remote videos are not preloaded.
					if (Constants.isPastPickerCutoff() || Constants.isPicker())
						return null;

					url = SnapImageOperations.getVideoUrl(m_activity, m_bravazo, m_album, m_image);
					if (RemoteConfig.bool("check_video_url"))
					{
						// The replace only changes URLs that contain "=dv", and repeating it below
						// does no harm because none remains after the first swap.
						boolean avc = SnapImageOperations.exists(m_bravazo.getAccount(), url);
						if (!avc)
						{
							Analytics.logEvent("check_video_failed");
							Bravazo.log("dv url didn't exist, so using m22");
							// we need to switch this to m22 and hope it exists
							url = url.replace("=dv", "=m22");
						}
					}

					DataSource.Factory factory = null;
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity);

					if (sharedPreferences.getBoolean("no_exceeds_capabilities", false))
					{
						Bravazo.log("no_exceeds_capabilities, so using m22");
						// we need to switch this to m22 and hope it exists
						url = url.replace("=dv", "=m22");
					}
					else if (sharedPreferences.getBoolean("decoder_failed", false))
					{
						Bravazo.log("decoder_failed, so using m22");
						// we need to switch this to m22 and hope it exists
						url = url.replace("=dv", "=m22");
					}

					String key = null;
					// Only a GalleryActivity is passed on; from a ThumbnailActivity useVideoCache
					// receives null, and a null key is used whenever caching is not allowed.
					if (GalleryListAdapter.useVideoCache(m_activity instanceof GalleryActivity ? (GalleryActivity)m_activity : null, m_image))
						key = m_image.getVideoCacheKey(url);

					// Network reads go through OkHttp using the shared HttpUtils client, wrapped
					// by the default factory that also handles non-network URIs.
					factory = new DefaultDataSourceFactory(m_activity.getApplicationContext(), null, new OkHttpDataSource.Factory(HttpUtils.client));
					ExoUtils.startPreload(m_activity.getApplicationContext(), (String)m_image.get("id"), url, key, factory);
					return url;
				}
			}
		}
		catch (UserException t)
		{
			Bravazo.log("Exception happened during PreloadVideoTask", t);
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happened during PreloadVideoTask", t);
		}

		return null;
	}

	/**
	 * Empty because the preload started in the background is the task's whole effect.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
	}
}
