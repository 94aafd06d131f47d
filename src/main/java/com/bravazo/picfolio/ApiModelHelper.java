/*
 * Thin static wrappers that each make one platform call: building a notification channel, hardware
 * renderer, render node, or audio-focus or key-generation builder, setting a cutout mode,
 * requesting permissions, toggling a focus highlight, or reading multi-window state. They hold no
 * state, so they can be called in any order. Each returns exactly what the wrapped call returns.
 */
package com.bravazo.picfolio;

import android.app.NotificationChannel;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.media.AudioFocusRequest;
import android.security.keystore.KeyGenParameterSpec;
import android.view.WindowManager;

import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.bravazo.sharedlibrary.AnimatedViewPager;

//--------------------------------------------------------------------
public final class ApiModelHelper
{

	/*--------------------------------------------------------------------------------------------*/
	public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance)
	{
		// The channel is only built here; nothing registers it with a NotificationManager, so the
		// caller must do that before posting to channelId.
		return new NotificationChannel(channelId, name, importance);
	}
	
	/*--------------------------------------------------------------------------------------------*/
	public static HardwareRenderer createHardwareRenderer()
	{
		return new HardwareRenderer();
	}
	/*--------------------------------------------------------------------------------------------*/
	public static RenderNode createRenderNode(String name)
	{
		return new RenderNode(name);
	}
	/*--------------------------------------------------------------------------------------------*/
	public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain)
	{
		// Returns the unfinished builder so the caller can add attributes and a listener before
		// calling build().
		return new AudioFocusRequest.Builder(focusGain);
	}
	/*--------------------------------------------------------------------------------------------*/
	public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String keyStoreAlias, int purposes)
	{
		// purposes is a bitmask of KeyProperties purpose flags, passed through unchanged.
		return new KeyGenParameterSpec.Builder(keyStoreAlias, purposes);
	}
	/*--------------------------------------------------------------------------------------------*/
	public static void noOp()
	{
		// does nothing
	}
	/*----------------------------------------------------------------------------------------------*/
	public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode)
	{
		// The mode is written with no range check, so callers must pass one of the LayoutParams
		// cutout mode constants. It only takes effect once the params are applied to a window.
		layoutParams.layoutInDisplayCutoutMode = mode;
	}
    public static void requestPermissions(FilePickerActivity a, String [] permissions, int requestCode)
	{
		// The grant result is not returned here; it arrives later in the activity's permission
		// callback under the same requestCode.
		a.requestPermissions(permissions, requestCode);
	}
	public static void setDefaultFocusHighlightEnabled(AnimatedViewPager pager, boolean focus)
	{
		pager.setDefaultFocusHighlightEnabled(focus);
	}
	public static boolean isSelectAlbumInMultiWindowMode(SelectAlbumActivity selectAlbumActivity)
	{
		// Reports the platform's multi-window state at the moment of the call; a separate overload
		// exists for each of the two activity types.
		return selectAlbumActivity.isInMultiWindowMode();
	}
	public static boolean isThumbnailInMultiWindowMode(ThumbnailActivity thumbnailActivity)
	{
		return thumbnailActivity.isInMultiWindowMode();
	}
}
