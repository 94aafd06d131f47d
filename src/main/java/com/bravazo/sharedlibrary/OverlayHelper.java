/*
 * Lays slideshow overlays (a clock with optional current weather, a four-day forecast and an
 * information block with captions and a second clock) over the activity's `overlayLayout`. Each
 * overlay is inflated and placed into one of eight named corner or edge containers picked by a
 * preference string, and it is styled from font and text-size preferences.
 * `startSlideshowOverlays` drives this path. Every repeating refresh posts to the single
 * `mSlideshowHandler`, so that handler must exist before any start or update method runs. Stopping
 * clears its queue and empties the containers.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OverlayHelper
{
	/**
	 * Kept as a string because `getClockSize` reads the size preference as a string and parses it.
	 */
	private static String DEFAULT_CLOCK_SIZE = "48";
	Activity mActivity;
	/**
	 * Shared by the clock, info clock, weather and forecast loops; each loop reposts itself here,
	 * so removing its callbacks ends all of them at once.
	 */
	public Handler mSlideshowHandler;
	/**
	 * Supplies slideshow state and caption loading, and decides whether cached weather may be
	 * reused instead of fetched.
	 */
	Callback mCallback;

	public interface Callback
	{
		boolean isSlideshow();
		public void loadSlideshowCaption(boolean firstTime);
		public boolean isSlideshowPaused();
		public boolean reuseCurrent();
		public boolean reuseForecast();
	}

	public OverlayHelper(Activity activity, Callback callback)
	{
		mActivity = activity;
		mCallback = callback;
	}

	/**
	 * Makes the overlay container visible and, unless the `use_transparency` preference is false
	 * (its default is true), sets its alpha to 0.8.
	 */
	public void showOverlay()
	{
		mActivity.findViewById(R.id.overlayLayout).setVisibility(View.VISIBLE);
		RemoteConfig.number("overlay_alpha");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

		if (prefs.getBoolean("use_transparency", true))
			mActivity.findViewById(R.id.overlayLayout).setAlpha(0.8f);
	}

	public void hideOverlay()
	{
		mActivity.findViewById(R.id.overlayLayout).setVisibility(View.GONE);
	}

	// Slideshow overlay preferences
	public void startSlideshowOverlays(boolean firstTime)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		// Any old handler's queue is emptied before it is replaced, so loops from an earlier start
		// stop instead of running alongside the new ones.
		if (mSlideshowHandler != null)
		{
			mSlideshowHandler.removeCallbacksAndMessages(null);
			mSlideshowHandler = null;
		}
		mSlideshowHandler = new Handler();

		final String clockLocation = prefs.getString("slideshowClockLocation", "top-left");
		final View clockLayout = View.inflate(mActivity, R.layout.clock, null);
		// `addToLayout` returns the view already in that container if there is one, so a repeated
		// start reuses it rather than adding a copy.
		final View clock = addToLayout(clockLayout, clockLocation);

		final String forecastLocation = prefs.getString("slideshowForecastLocation", "bottom-right");
		final LinearLayout forecastLayout = (LinearLayout)View.inflate(mActivity, R.layout.forecast, null);
		final WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);


		final LinearLayout forecast = (LinearLayout)addToLayout(forecastLayout, forecastLocation);
		// Portrait screens always stack the forecast days vertically; in landscape only the side
		// positions `left` and `right` do, and other positions keep the inflated orientation.
		if (metrics.heightPixels > metrics.widthPixels)
		{
			forecast.setOrientation(LinearLayout.VERTICAL);
		}
		else if (forecastLocation.equals("left") || forecastLocation.equals("right"))
		{
			forecast.setOrientation(LinearLayout.VERTICAL);
		}


		final String informationLocation = prefs.getString("slideshowInformationLocation", "bottom-left");
		final View informationLayout = View.inflate(mActivity, R.layout.information, null);
		final View information = addToLayout(informationLayout, informationLocation);

		matchHeight(clock, forecast, clockLocation, forecastLocation);

		if (prefs.getBoolean("slideshowCaptions", false))
		{
			if (prefs.getBoolean("slideshowDateTaken", false) || prefs.getBoolean("slideshowAlbumTitle", false) || prefs.getBoolean("slideshowFilename", false))
			{
				matchHeight(clock, information, clockLocation, informationLocation);
				matchHeight(information, forecast, informationLocation, forecastLocation);
			}
		}


		// These run after the handler above is created, because each of them posts refresh loops
		// to it.
		if (prefs.getBoolean("slideshowClock", false))
		{
			startClock(firstTime);
		}
		if (prefs.getBoolean("weatherForecast", false))
		{
			startForecasts(firstTime);
		}
		if (hasInformation())
		{
			startInformation();
		}
		// Runs after the start methods, which may have given each overlay its own box; for any two
		// overlays that share a position, both lose their own boxes and their common container
		// gets one instead.
		combineBackgrounds(clock, forecast, clockLocation, forecastLocation);
		combineBackgrounds(clock, information, clockLocation, informationLocation);
		combineBackgrounds(forecast, information, forecastLocation, informationLocation);
	}

	public void matchHeight(View view1, View view2, String pos1, String pos2)
	{
	}

	public void stopSlideshowOverlays()
	{
		stopSlideshowOverlays(false);
	}

	/**
	 * With `force` false, a paused slideshow on a TV leaves the overlays and their loops running;
	 * any other case clears the loops and the containers.
	 */
	public void stopSlideshowOverlays(boolean force)
	{
		if (!force && mCallback.isSlideshowPaused())
		{
			if (SharedConstants.isTV(mActivity))
				return;
		}
		if (mSlideshowHandler != null)
		{
			mSlideshowHandler.removeCallbacksAndMessages(null);
		}
		// The clock layout being present is taken as the sign that overlays were added; the other
		// two layouts are then looked up and hidden without a null check.
		if (mActivity.findViewById(R.id.clockLayout) != null)
		{
			mActivity.findViewById(R.id.clockLayout).setVisibility(View.GONE);
			mActivity.findViewById(R.id.forecastLayout).setVisibility(View.GONE);
			mActivity.findViewById(R.id.informationLayout).setVisibility(View.GONE);
			getLayout("top-left").removeAllViews();
			getLayout("top-center").removeAllViews();
			getLayout("top-right").removeAllViews();
			getLayout("left").removeAllViews();
			getLayout("right").removeAllViews();
			getLayout("bottom-left").removeAllViews();
			getLayout("bottom-center").removeAllViews();
			getLayout("bottom-right").removeAllViews();
		}
	}

	public boolean hasInformation()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		return prefs.getBoolean("slideshowInfoClock", false) || prefs.getBoolean("slideshowCaptions", false) || prefs.getBoolean("slideshowFilename", false) || prefs.getBoolean("slideshowDateTaken", false) || prefs.getBoolean("slideshowAlbumTitle", false);
	}

	/**
	 * Any string not matched below, including a misspelt one, falls through to the bottom-right
	 * container.
	 */
	public LinearLayout getLayout(String location)
	{
		if (location.equals("top-left"))
			return (LinearLayout)mActivity.findViewById(R.id.topLeftLayout);
		else if (location.equals("top-center"))
			return (LinearLayout)mActivity.findViewById(R.id.topCenterLayout);
		else if (location.equals("top-right"))
			return (LinearLayout)mActivity.findViewById(R.id.topRightLayout);
		else if (location.equals("left"))
			return (LinearLayout)mActivity.findViewById(R.id.leftLayout);
		else if (location.equals("right"))
			return (LinearLayout)mActivity.findViewById(R.id.rightLayout);
		else if (location.equals("bottom-left"))
			return (LinearLayout)mActivity.findViewById(R.id.bottomLeftLayout);
		else if (location.equals("bottom-center"))
			return (LinearLayout)mActivity.findViewById(R.id.bottomCenterLayout);
		else
			return (LinearLayout)mActivity.findViewById(R.id.bottomRightLayout);
	}

	/**
	 * Finds the view by id inside the target container. If it is absent, the view gets
	 * wrap-content params with position-based gravity and is added; otherwise the existing view is
	 * returned and `view` is ignored.
	 */
	public View addToLayout(View view, String location)
	{
		View localView = getLayout(location).findViewById(view.getId());
		if (localView == null)
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Checks run in order, so `top-left` takes the top branch and never reaches the left
			// one; top and bottom positions also fill the parent's height.
			if (location.contains("top"))
			{
				lp.gravity = Gravity.TOP;
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else if (location.contains("bottom"))
			{
				lp.gravity = Gravity.BOTTOM;
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else if (location.contains("left"))
			{
				lp.gravity = Gravity.LEFT;
			}
			else if (location.contains("right"))
			{
				lp.gravity = Gravity.RIGHT;
			}

			view.setLayoutParams(lp);
			getLayout(location).addView(view);
		}
		else
		{
			view = localView;
		}
		return view;
	}

	public void combineBackgrounds(View view1, View view2, String location1, String location2)
	{
		// Only identical position strings count as shared; the parent of `view1` is the container
		// that both views were added to.
		if (location1.equals(location2))
		{
			assignBackground((View)view1.getParent());
			view1.setBackground(null);
			view2.setBackground(null);
		}
	}

	public void startInformation()
	{
		startInformation(false);
	}

	public void startInformation(final boolean firstTime)
	{
		final View informationLayout = mActivity.findViewById(R.id.informationLayout);
		informationLayout.setVisibility(View.VISIBLE);

		assignBackground(informationLayout);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		final int fontType = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));
		final TextView infoClock = (TextView)mActivity.findViewById(R.id.infoClock);
		final TextView caption = (TextView)mActivity.findViewById(R.id.slideshowCaption);
		final TextView dateTaken = (TextView)mActivity.findViewById(R.id.slideshowDateTaken);
		final TextView albumTitle = (TextView)mActivity.findViewById(R.id.slideshowAlbumTitle);
		final TextView filename = (TextView)mActivity.findViewById(R.id.slideshowFilename);

		WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Text may span 90% of the screen width, or 66% on TV or tablet; for example, 1920 px ×
		// 0.66 gives a maximum of 1267 px per line.
		float width = 0.9f;
		if (SharedConstants.isTV(mActivity) || SharedConstants.isTablet(mActivity))
			width = 0.66f;
		infoClock.setMaxWidth((int)(metrics.widthPixels*width));
		caption.setMaxWidth((int)(metrics.widthPixels*width));
		dateTaken.setMaxWidth((int)(metrics.widthPixels*width));
		albumTitle.setMaxWidth((int)(metrics.widthPixels*width));
		filename.setMaxWidth((int)(metrics.widthPixels*width));

		assignTemperatureStyles(caption, fontType);
		assignTemperatureStyles(dateTaken, fontType);
		assignTemperatureStyles(albumTitle, fontType);
		assignTemperatureStyles(filename, fontType);

		final String informationLocation = prefs.getString("slideshowInformationLocation", "bottom-left");
		// Vertical position comes from the top/bottom part of the location; a side-only location
		// such as `left` leaves the inflated gravity unchanged.
		if (informationLocation.contains("top"))
		{
			((LinearLayout)informationLayout).setGravity(Gravity.TOP);
		}
		else if (informationLocation.contains("bottom"))
		{
				((LinearLayout)informationLayout).setGravity(Gravity.BOTTOM);
		}

		// Horizontal alignment follows the left/right part. Only the right branch also sets text
		// alignment to view end, and `top-center` and `bottom-center` take the centred branch.
		if (informationLocation.contains("left"))
		{
			infoClock.setGravity(Gravity.START);
			caption.setGravity(Gravity.START);
			dateTaken.setGravity(Gravity.START);
			albumTitle.setGravity(Gravity.START);
			filename.setGravity(Gravity.START);
		}
		else if (informationLocation.contains("right"))
		{
			infoClock.setGravity(Gravity.END);
			caption.setGravity(Gravity.END);
			dateTaken.setGravity(Gravity.END);
			albumTitle.setGravity(Gravity.END);
			filename.setGravity(Gravity.END);
			infoClock.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
			caption.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
			dateTaken.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
			albumTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
			filename.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
		}
		else
		{
			infoClock.setGravity(Gravity.CENTER_HORIZONTAL);
			caption.setGravity(Gravity.CENTER_HORIZONTAL);
			dateTaken.setGravity(Gravity.CENTER_HORIZONTAL);
			albumTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			filename.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// This does all captions
		loadSlideshowCaption(firstTime);

		// On the first start the info clock is hidden; later starts show it and begin its
		// ten-second loop.
		if (!firstTime && prefs.getBoolean("slideshowInfoClock", false))
		{
			infoClock.setVisibility(View.VISIBLE);
			startInfoClock();
		}
		else
			infoClock.setVisibility(View.GONE);
	}

	public void loadSlideshowCaption()
	{
		// The no-argument form does nothing unless the callback reports that a slideshow is
		// running.
		if (mCallback.isSlideshow())
			loadSlideshowCaption(false);
	}

	public void loadSlideshowCaption(boolean firstTime)
	{
		mCallback.loadSlideshowCaption(firstTime);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

		// Uses the same condition as `startInformation`, so captions reloaded after the first time
		// also restart the info clock.
		if (!firstTime && prefs.getBoolean("slideshowInfoClock", false))
		{
			startInfoClock();
		}
	}

	public void startForecasts(boolean firstTime)
	{
		View forecastLayout = mActivity.findViewById(R.id.forecastLayout);
		forecastLayout.setVisibility(View.VISIBLE);

		assignBackground(forecastLayout);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		int fontType = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));
		final View day1 = mActivity.findViewById(R.id.day1);
		final View day2 = mActivity.findViewById(R.id.day2);
		final View day3 = mActivity.findViewById(R.id.day3);
		final View day4 = mActivity.findViewById(R.id.day4);

		final View[] days = new View[]{day1, day2, day3, day4};

		// Vertical stacking adds a 12-unit DPI-scaled bottom margin to each of the four day cells;
		// the loop bound matches the four-element `days` array.
		if (((LinearLayout)forecastLayout).getOrientation() == LinearLayout.VERTICAL)
		{
			for (int i = 0; i < 4; i++)
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((LinearLayout)days[i]).getLayoutParams();
				params.bottomMargin = SystemUtils.scaleToDPI(mActivity, 12);
			}
		}

		final TextView day1Text = (TextView)day1.findViewById(R.id.day);
		final TextView day2Text = (TextView)day2.findViewById(R.id.day);
		final TextView day3Text = (TextView)day3.findViewById(R.id.day);
		final TextView day4Text = (TextView)day4.findViewById(R.id.day);

		final TextView[] dayT = new TextView[]{day1Text, day2Text, day3Text, day4Text};

		assignTemperatureStyles(day1Text, fontType);
		assignTemperatureStyles(day2Text, fontType);
		assignTemperatureStyles(day3Text, fontType);
		assignTemperatureStyles(day4Text, fontType);

		final TextView day1Weather = (TextView)day1.findViewById(R.id.weather);
		final TextView day2Weather = (TextView)day2.findViewById(R.id.weather);
		final TextView day3Weather = (TextView)day3.findViewById(R.id.weather);
		final TextView day4Weather = (TextView)day4.findViewById(R.id.weather);

		final TextView[] weatherT = new TextView[]{day1Weather, day2Weather, day3Weather, day4Weather};

		assignWeatherStyles(day1Weather);
		assignWeatherStyles(day2Weather);
		assignWeatherStyles(day3Weather);
		assignWeatherStyles(day4Weather);

		final TextView day1Temp = (TextView)day1.findViewById(R.id.temp);
		final TextView day2Temp = (TextView)day2.findViewById(R.id.temp);
		final TextView day3Temp = (TextView)day3.findViewById(R.id.temp);
		final TextView day4Temp = (TextView)day4.findViewById(R.id.temp);

		final TextView[] tempT = new TextView[]{day1Temp, day2Temp, day3Temp, day4Temp};

		assignTemperatureStyles(day1Temp, fontType);
		assignTemperatureStyles(day2Temp, fontType);
		assignTemperatureStyles(day3Temp, fontType);
		assignTemperatureStyles(day4Temp, fontType);

		// The three arrays stay aligned by index (day, icon, temperature) and are captured by the
		// repeating forecast task.
		updateForecasts(firstTime, dayT, weatherT, tempT);
	}

	public void updateWeather(final boolean firstTime)
	{
		if (SystemUtils.isConnected(mActivity))
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
			String units = prefs.getString("units", "metric");

			// The timestamp is kept in default preferences, so the throttle also holds across new
			// helper instances and restarts.
			long lastUpdate = prefs.getLong("lastCurrent", 0);
			long now = System.currentTimeMillis();
			long diff = now - lastUpdate;
			// An empty temperature text means nothing has been shown yet. The fetch runs once more
			// than 895000 ms (14 min 55 s) have passed, or earlier if the text is empty and the
			// callback refuses reuse. With diff 300000 and text "3°", no fetch happens.
			TextView currentTemp = (TextView)mActivity.findViewById(R.id.currentTemp);
			// Limit to 15 min increments
			if ((diff > 895000 || currentTemp.getText().equals("")) && (diff >= 895000 || !mCallback.reuseCurrent()))
			{
				// The time is stored before fetching, so a fetch that fails is still throttled
				// until the next window.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastCurrent", System.currentTimeMillis());
				editor.apply();
				SnapWeatherOperations.updateCurrentWeather(units, (TextView)mActivity.findViewById(R.id.currentIcon), (TextView)mActivity.findViewById(R.id.currentTemp));
			}
		}
		// Reposts every 15 minutes even when offline or throttled. The 895000 ms limit sits 5 s
		// below this delay, so a scheduled rerun always passes it.
		mSlideshowHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateWeather(false);
			}
		}, 15*60*1000);
	}

	public void updateForecasts(final boolean firstTime, final TextView[] days, final TextView[] icons, final TextView[] temps)
	{
		if (SystemUtils.isConnected(mActivity))
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
			String units = prefs.getString("units", "metric");

			// Uses the same scheme as `updateWeather` with its own key; the first day's label
			// being empty marks forecasts as not yet loaded.
			long lastUpdate = prefs.getLong("lastWeather", 0);
			long now = System.currentTimeMillis();
			long diff = now - lastUpdate;
			// Limit to 30 min increments
			if ((diff > 1795000 || days[0].getText().equals("")) && (diff >= 1795000 || !mCallback.reuseForecast()))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastWeather", System.currentTimeMillis());
				editor.apply();
				SnapWeatherOperations.updateWeatherForecasts(units, days, icons, temps);
			}
		}
		// Runs again with the same views every 30 minutes, whether or not this pass fetched.
		mSlideshowHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateForecasts(false, days, icons, temps);
			}
		}, 30*60*1000);
	}

	/**
	 * Scales `size` by 1.2 on TV or 1.333333 elsewhere, then converts that many dp to pixels. For
	 * example, 48 on a phone at density 2.0 gives 48 × 1.333333 × 2 ≈ 128 px.
	 */
	public float getBaselineSize(float size)
	{
		WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		float factor = SharedConstants.isTV(mActivity) ? 1.2f : 1.333333f;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)(size * factor), metrics);
	}

	public float getClockSize()
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
			// The preference holds a whole number as a string; a non-numeric value throws in
			// `parseInt` and reaches the catch.
			String size = prefs.getString("slideshowTextSize", DEFAULT_CLOCK_SIZE);
			float clockSize = getBaselineSize(Integer.parseInt(size));
			return clockSize;
		}
		catch (Throwable th)
		{
			Logger.log("", th);
		}
		// The fallback is a raw 48 px, not passed through `getBaselineSize`.
		return 48.0f;
	}

	public void assignTemperatureStyles(TextView view, int fontType)
	{
		// `-1` means keep the view's own text appearance. `setTextAppearance(int)` needs API 23
		// (M), so older devices keep only the size set below.
		if (fontType != -1)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				view.setTextAppearance(fontType);
		}
		// Text is a quarter of the clock size but never below 10 scaled units; a 128 px clock
		// gives 32 px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 10), getClockSize() / 4));
		if (view instanceof FontTextView)
		{
			((FontTextView)view).adjustPadding(fontType);
		}
	}
	public void assignClockSubtextStyles(TextView view, int fontType)
	{
		if (fontType != -1)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				view.setTextAppearance(fontType);
		}
		// Uses the same size rule as temperatures, so the clock's date and current weather match
		// the forecast text.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 10), getClockSize() / 4));
		if (view instanceof FontTextView)
		{
			((FontTextView)view).adjustPadding(fontType);
		}
	}
	public void assignClockStyles(TextView view, int fontType)
	{
		if (fontType != -1)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				view.setTextAppearance(fontType);
		}
		// The main clock alone uses the full size from `getClockSize`.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getClockSize());
		if (view instanceof FontTextView)
		{
			((FontTextView)view).adjustPadding(fontType);
		}
	}
	public void assignWeatherStyles(TextView view)
	{
		// Icons are half the clock size with a floor of 14 scaled units; a 128 px clock gives 64
		// px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SystemUtils.scaleToDPI(mActivity, 14), getClockSize() / 2));
	}
	public void assignBackground(View view)
	{
		if (view == null)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		// Boxes are added only when `slideshowTextBox` is on; with it off, the view's background
		// is left unchanged.
		if (prefs.getBoolean("slideshowTextBox", false))
			view.setBackgroundResource(R.drawable.slideshow_box);
	}

	public void startInfoClock()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		int fontType = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));
		View infoView = mActivity.findViewById(R.id.informationLayout);
		if (infoView != null)
		{
			TextView clock = (TextView)infoView.findViewById(R.id.infoClock);

			if (fontType != -1)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					clock.setTextAppearance(fontType);
			}
			// The info clock is drawn at 80% of the main clock size; a 128 px clock gives 102.4
			// px.
			clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getClockSize() * 0.8f);
			if (clock instanceof FontTextView)
			{
				((FontTextView)clock).adjustPadding(fontType);
			}

			clock.setVisibility(View.VISIBLE);

			// The layout must already be visible here, since `updateInfoClock` returns at once
			// when it is not.
			updateInfoClock();
		}
	}

	public void startClock(boolean firstTime)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
		int fontType = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));
		View clockView = mActivity.findViewById(R.id.clockLayout);
		TextView clock = (TextView)clockView.findViewById(R.id.clock);
		TextView day = (TextView)clockView.findViewById(R.id.day);

		assignClockStyles(clock, fontType);

		// The date line shows by default, because `slideshowDate` defaults to true.
		if (prefs.getBoolean("slideshowDate", true))
		{
			day.setVisibility(View.VISIBLE);
			assignClockSubtextStyles(day, fontType);
		}
		else
			day.setVisibility(View.GONE);

		// Current weather needs a saved `weatherLocation`; `weatherCurrent` defaults to true.
		if (prefs.getString("weatherLocation", null) != null && prefs.getBoolean("weatherCurrent", true))
		{
			clockView.findViewById(R.id.currentIcon).setVisibility(View.VISIBLE);
			clockView.findViewById(R.id.currentTemp).setVisibility(View.VISIBLE);
			// The icon is styled with `-1` so that no text appearance is applied to it and it
			// keeps its own font.
			assignClockSubtextStyles((TextView)clockView.findViewById(R.id.currentIcon), -1);
			assignClockSubtextStyles((TextView)clockView.findViewById(R.id.currentTemp), fontType);

			updateWeather(firstTime);
		}
		else
		{
			clockView.findViewById(R.id.currentIcon).setVisibility(View.GONE);
			clockView.findViewById(R.id.currentTemp).setVisibility(View.GONE);
		}
		// The view must be visible before `updateClock`, which returns without scheduling anything
		// when the clock is hidden.
		clockView.setVisibility(View.VISIBLE);

		assignBackground(clockView);

		updateClock();
	}

	public void updateClock()
	{
		View clockView = mActivity.findViewById(R.id.clockLayout);
		// The loop ends on its own once the handler is null or the clock layout is hidden.
		if (mSlideshowHandler == null || clockView.getVisibility() != View.VISIBLE)
			return;
		Date today = new Date();

		String timeStr = DateUtils.formatDateTime(mActivity, today.getTime(), DateUtils.FORMAT_SHOW_TIME);
		if (mActivity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL)
		{
			// In left-to-right layouts, text after the last space or narrow no-break space
			// (U+202F) is dropped, so "3:45 PM" shows as "3:45". A 24-hour "15:45" has neither and
			// stays whole, and an index of 0 keeps the string.
			int index = Math.max(timeStr.lastIndexOf(" "), timeStr.lastIndexOf('\u202F'));
			if (index > 0)
				timeStr = timeStr.substring(0, index);
		}
		((TextView)clockView.findViewById(R.id.clock)).setText(timeStr);

		// TODO: Move to strings
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d", Locale.getDefault());
		((TextView)clockView.findViewById(R.id.day)).setText(sdf.format(today));
		// The display refreshes every 10 seconds, so a minute change appears at most 10 s late.
		mSlideshowHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateClock();
			}
		}, 10000);
	}

	public void updateInfoClock()
	{
		View infoView = mActivity.findViewById(R.id.informationLayout);
		// Stops like `updateClock`, but keyed to the information layout's visibility.
		if (mSlideshowHandler == null || infoView.getVisibility() != View.VISIBLE)
			return;
		Date today = new Date();
		String timeStr = DateUtils.formatDateTime(mActivity, today.getTime(), DateUtils.FORMAT_SHOW_TIME);

		if (mActivity.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL)
		{
			int index = Math.max(timeStr.lastIndexOf(" "), timeStr.lastIndexOf('\u202F'));
			if (index > 0)
				timeStr = timeStr.substring(0, index);
		}

		((TextView)infoView.findViewById(R.id.infoClock)).setText(timeStr);
		// Reposts on the shared handler; `stopSlideshowOverlays` or a new start clears it.
		mSlideshowHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateInfoClock();
			}
		}, 10000);
	}
}
