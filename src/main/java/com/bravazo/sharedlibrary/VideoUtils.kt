/*
 * Static helpers that decide how video is rendered and played: whether to use a TextureView,
 * whether to hardware-accelerate, and whether a file goes to VLC, plus filename checks and
 * clearing a SurfaceView. The device checks compare Build.MANUFACTURER exactly, so other spellings
 * or casings do not match. The VLC decision reads flags from the default SharedPreferences on
 * every call, so it follows preference changes at once. No method keeps state of its own.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.preference.PreferenceManager
import android.view.SurfaceView
import java.util.Locale

class VideoUtils
{
    companion object {
        @JvmStatic
        fun forceTextureView(context: Context): Boolean {
            // True only when the remote flag is on and the device is on API 28 or later or its
            // manufacturer is exactly NVIDIA or Google; the context argument is not read.
            return RemoteConfig.bool("force_texture_view") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || "NVIDIA".equals(Build.MANUFACTURER) || "Google".equals(Build.MANUFACTURER))
        }

        @JvmStatic
        fun clearSurfaceView(surfaceView: SurfaceView) {
            var holder = surfaceView.holder
            var canvas: Canvas? = null
            try {
                // lockCanvas can return null while the surface is not ready, and in that case
                // nothing is drawn or posted.
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    // CLEAR mode wipes the existing pixels to fully transparent instead of
                    // blending a color over them.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }
            } catch (t: Throwable) {
                Logger.log(t)
            } finally {
                // The unlock is paired only with a successful lock, and it runs even when drawing
                // threw.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas)
                }
            }
        }

        @JvmStatic
        fun isSupportedVideo(name: String): Boolean {
            // A plain suffix match that is case-sensitive and needs no dot, so 'clip.MP4' gives
            // false. '3gpp' and 'm2ts' need their own tests because they do not end in '3gp' or
            // 'mts'.
            return name.endsWith("mp4") || name.endsWith("3gp") || name.endsWith("3gpp") || name.endsWith("m4v") || name.endsWith("avi") || name.endsWith("mov") || name.endsWith("mkv") || name.endsWith("mts") || name.endsWith(
                "mpg"
            ) || name.endsWith("mpeg") || name.endsWith("m2ts") || name.endsWith("webm") || name.endsWith(
                "flv"
            ) || name.endsWith("wmv")
        }

        @JvmStatic
        fun accelerateVideos(context: Context): Boolean {
            // Non-TV devices always accelerate; on TV only NVIDIA or Google devices do.
            if (!SharedConstants.isTV(context))
                return true
            if ("NVIDIA".equals(Build.MANUFACTURER)) {
                return true
            }
            if ("Google".equals(Build.MANUFACTURER)) {
                return true
            }
            return false
        }

        @JvmStatic
        fun goodForVideos(context: Context): Boolean {
            // Unlike accelerateVideos, this ignores whether the device is a TV and checks only the
            // manufacturer.
            if ("NVIDIA".equals(Build.MANUFACTURER)) {
                return true
            }
            if ("Google".equals(Build.MANUFACTURER)) {
                return true
            }
            return false
        }

        @JvmStatic
        fun extension(name: String): String {
            // Returns the text after the last dot: 'a.b.mp4' gives 'mp4', 'name.' gives an empty
            // string, and a name with no dot is returned whole.
            val sep = name.lastIndexOf('.')
            return if (sep >= 0) name.substring(sep + 1) else name
        }

        @JvmStatic
        fun isVLC(context: Context?, name: String?): Boolean {
            var prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // When usevlc is on, every file goes to VLC and all per-format checks are skipped.
            var vlc = prefs.getBoolean("usevlc", false)
            if (!vlc) {
                if (name != null) {
                    val lc = name.lowercase(Locale.getDefault())
                    // wmv goes to VLC even when allowVLC is off.
                    if (lc.endsWith("wmv")) {
                        vlc = true
                    }

                    // With allowVLC on, a matching per-format flag replaces the earlier result, so
                    // setting vlcWMV to false undoes the wmv default and 'Movie.WMV' returns
                    // false; 3gp and wmv default to true, and the other formats default to false.
                    if (prefs.getBoolean("allowVLC", false)) {
                        if (lc.endsWith("avi")) {
                            vlc = prefs.getBoolean("vlcAVI", false)
                        } else if (lc.endsWith("flv")) {
                            vlc = prefs.getBoolean("vlcFLV", false)
                        } else if (lc.endsWith("m4v")) {
                            vlc = prefs.getBoolean("vlcM4V", false)
                        } else if (lc.endsWith("mkv")) {
                            vlc = prefs.getBoolean("vlcMKV", false)
                        } else if (lc.endsWith("mov")) {
                            vlc = prefs.getBoolean("vlcMOV", false)
                        } else if (lc.endsWith("mp4")) {
                            vlc = prefs.getBoolean("vlcMP4", false)
                        } else if (lc.endsWith("mpg")) {
                            vlc = prefs.getBoolean("vlcMPG", false)
                        } else if (lc.endsWith("mpeg")) {
                            vlc = prefs.getBoolean("vlcMPEG", false)
                        } else if (lc.endsWith("mts")) {
                            vlc = prefs.getBoolean("vlcMTS", false)
                        } else if (lc.endsWith("m2ts")) {
                            vlc = prefs.getBoolean("vlcM2TS", false)
                        } else if (lc.endsWith("webm")) {
                            vlc = prefs.getBoolean("vlcWEBM", false)
                        } else if (lc.endsWith("wmv")) {
                            vlc = prefs.getBoolean("vlcWMV", true)
                        } else if (lc.endsWith("3gp") || lc.endsWith("3gpp")) {
                            vlc = prefs.getBoolean("vlc3GP", true)
                        }
                    }
                }
            }
            // A null name skips the format checks, so the result is just the usevlc value.
            return vlc
        }
    }
}
