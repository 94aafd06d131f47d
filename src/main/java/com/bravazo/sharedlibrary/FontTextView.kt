/*
 * Draws the text into an offscreen bitmap through a canvas that ignores float clipRect calls, then
 * copies that bitmap onto the real canvas so glyphs that overhang the view bounds stay visible.
 * onSizeChanged creates or replaces the bitmap and onDraw uses it whenever it exists. In
 * right-to-left layouts both methods skip the bitmap and use the standard path. adjustPadding
 * separately adds end-side padding for a set of script-font styles.
 */
package com.bravazo.sharedlibrary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

class FontTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * Null until a positive size arrives, or after allocation fails; onDraw then falls back to the
     * normal canvas.
     */
    private var rttCanvas: NonClippableCanvas? = null

    /**
     * Only the five listed styles change padding, and other styles leave the existing padding
     * untouched; the padding of 8, scaled by SystemUtils.scaleToDPI, goes on the left in RTL and
     * on the right otherwise.
     */
    fun adjustPadding(style: Int) {
        if (style == R.style.kaushanStyle || style == R.style.greatvibesStyle || style == R.style.dancingscriptStyle || style == R.style.courgetteStyle || style == R.style.architectsdaughterStyle) {
            if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                setPadding(SystemUtils.scaleToDPI(context, 8), 0, 0, 0)
            else
                setPadding(0, 0, SystemUtils.scaleToDPI(context, 8), 0)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
            super.onSizeChanged(width, height, oldwidth, oldheight)
        else {
            // A new bitmap is made only on a real size change with both sides positive, so a 0x0
            // layout pass allocates nothing.
            if ((width != oldwidth || height != oldheight) && (width > 0) && (height > 0)) {
                // The old bitmap is released before a new one replaces it.
                rttCanvas?.bitmap?.recycle()

                try {
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap?.let { rttCanvas = NonClippableCanvas(it) }
                } catch (t: Throwable) {
                    if (rttCanvas != null)
                        rttCanvas?.bitmap?.recycle()
                    rttCanvas = null
                }
            }
            super.onSizeChanged(width, height, oldwidth, oldheight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            super.onDraw(canvas)
            return
        }
        val lcanvas = rttCanvas
        var success = false
        if (lcanvas != null) {
            // Cleared to transparent so the previous frame's pixels don't show under the new text.
            lcanvas.drawColor(0, PorterDuff.Mode.CLEAR)
            super.onDraw(lcanvas)
            // Drawn at the origin because the bitmap has the same size as the view.
            canvas.drawBitmap(lcanvas.bitmap, 0f, 0f, null)
            success = true
        }
        if (!success) {
            super.onDraw(canvas)
        }
    }

    // Canvas that ignores clipping so glyphs overhanging the view bounds are still drawn
    private class NonClippableCanvas(val bitmap: Bitmap) : Canvas(bitmap) {
        override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean {
            return true
        }
    }
}
