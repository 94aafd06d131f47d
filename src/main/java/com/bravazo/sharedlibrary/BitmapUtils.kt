/*
 * Decodes, scales, crops, rotates, blurs and JPEG-encodes Android bitmaps through static helpers
 * in one companion object. Size reduction works at two levels: calculateInSampleSize picks a
 * decoder sample factor from bounds read with inJustDecodeBounds, and the resize helpers scale a
 * bitmap that is already decoded. updateCacheFile and writeThumbnailForBitmap chain these steps:
 * they decode the bounds first, then a sampled bitmap, then write it back as JPEG either through
 * writeBitmap or an inline stream. The object holds no mutable state. Transform helpers return
 * either a new bitmap or their input unchanged, and the nullable variants return null for null
 * input.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ExifInterface
import android.media.ImageReader
import android.os.Build
import android.util.Size
import androidx.annotation.RequiresApi
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.internal.closeQuietly

class BitmapUtils {

    companion object {

        /**
         * Margin in pixels added to both screen dimensions in updateCacheFile. A cached photo is
         * only shrunk when it exceeds the screen by more than this.
         */
        const val SCREEN_SIZE_ADDITION = 200
        const val BLACK_FRAME_SIZE = 844



        /**
         * Blurs a quarter-size copy of the bitmap on the GPU and returns it as a hardware-backed
         * bitmap, so the result is a quarter of the input's width and height; for example,
         * 1080x2400 becomes 270x600. A non-null overlay tints the drawn pixels with that colour in
         * SRC_ATOP mode before the blur applies. The HardwareRenderer draws the RenderNode into an
         * ImageReader surface, and the frame is read back as a HardwareBuffer. It throws
         * RuntimeException when no image, buffer or bitmap comes back.
         */
        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        fun blur(context: Context, bitmap: Bitmap,
                 overlay: Int?): Bitmap {
            val blurRadius = 45.0f
            // Downscaling by 4 before blurring means the 45-pixel radius, measured against the
            // source, spreads over about four times as many original pixels.
            val scale = 4.0f
            val targetSize = Size(
                (bitmap.width/scale).toInt(),
                (bitmap.height/scale).toInt())

            // Create a new ImageReader to get the result
            val imageReader =
                ImageReader.newInstance(
                    targetSize.width, targetSize.height, PixelFormat.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)

            // Build a RenderNode using the ImageReader as a Surface which can be
            // opened up as a RecordingCanvas to be used with RenderEffect to draw
            // down a scaled RenderNode->Image.
            val content = RenderNode("BlurEffect")
            val renderer = HardwareRenderer()
            // The reader's surface becomes the render target, and content is the root whose
            // display list gets drawn into it.
            renderer.setSurface(imageReader.surface)
            renderer.setContentRoot(content)
            // The node covers the full reader size, and the blur effect applies to everything the
            // node records.
            content.setPosition(0, 0, imageReader.width, imageReader.height)
            val blurEffect =
                RenderEffect.createBlurEffect(
                    blurRadius, blurRadius,
                    Shader.TileMode.CLAMP
                )
            content.setRenderEffect(blurEffect)

            val canvas = content.beginRecording()
            // A null paint draws the bitmap unfiltered; a paint is only built when an overlay
            // colour is given.
            var paint:Paint?=null
            if (overlay!=null) {
                paint=Paint()
                paint.flags = Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG
                paint.colorFilter = PorterDuffColorFilter(overlay, PorterDuff.Mode.SRC_ATOP)
            }
            // The source rect is the whole bitmap and the destination is the reader size, which
            // performs the 4x downscale while recording.
            canvas.drawBitmap(
                bitmap,
                Rect(0, 0, bitmap.width, bitmap.height),
                Rect(0, 0, imageReader.width, imageReader.height),
                paint
            )
            content.endRecording()

            // Draw the frame and wait until it has been presented
            renderer.createRenderRequest()
                .setWaitForPresent(true)
                .syncAndDraw()

            // Once the frame is drawn, the Image is retrieved using
            // acquireNextImage() and wrapped in a Bitmap
            val image = imageReader.acquireNextImage() ?: throw(RuntimeException("No Image"))
            val hardwareBuffer = image.hardwareBuffer ?: throw(RuntimeException("No HardwareBuffer"))
            // The wrapped bitmap keeps its own reference to the buffer, so closing the local
            // buffer handle and the Image afterwards does not invalidate it.
            val blurred = Bitmap.wrapHardwareBuffer(hardwareBuffer, null) ?: throw(RuntimeException("Create Bitmap Failed"))
            hardwareBuffer.close()
            image.close()

            // Reset all the state set up and close off the ImageReader and
            // RenderNode
            imageReader.close()
            content.discardDisplayList()
            renderer.destroy()

            return blurred
        }

        /**
         * Scales the bitmap down so its longer side equals resize while keeping the aspect ratio;
         * bitmaps within resize on both sides, and null, are returned as given. For 4000x3000 and
         * resize 1000, aspect is 1.333, so the result is 1000x750, while a 3000x4000 source gives
         * 750x1000. Truncation with toInt can shave a pixel off the shorter side.
         */
        @JvmStatic
        fun aspectResizeBitmap(srcBitmap: Bitmap?, resize: Int): Bitmap? {

            if (srcBitmap == null)
                return null

            var bitmap = srcBitmap
            val w = bitmap.width
            val h = bitmap.height
            if (w > resize || h > resize) {
                val aspect = w.toFloat() / h.toFloat()

                val desiredWidth: Int
                val desiredHeight: Int

                if (w >= h) {
                    desiredWidth = resize
                    desiredHeight = (desiredWidth / aspect).toInt()
                } else {
                    desiredHeight = resize
                    desiredWidth = (desiredHeight * aspect).toInt()
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true)
            }

            return bitmap
        }

        /**
         * Center-crops to a square of the shorter side and scales that square to resize x resize
         * in one createBitmap call. For 4000x3000 and resize 300, the crop starts at x = 500 and
         * takes 3000x3000, and the 0.1 scale yields 300x300. If only one side exceeds resize, a
         * shorter side below resize is scaled up, as 1000x200 with resize 500 gives 500x500.
         * Inputs within resize on both sides are returned uncropped.
         */
        @JvmStatic
        fun resizeBitmap(srcBitmap: Bitmap?, resize: Int): Bitmap? {

            if (srcBitmap == null)
                return null

            var bitmap = srcBitmap
            if (bitmap.width > resize || bitmap.height > resize) {
                val matrix = Matrix()
                if (bitmap.width >= bitmap.height) {
                    matrix.postScale(
                        resize.toFloat() / bitmap.height.toFloat(),
                        resize.toFloat() / bitmap.height.toFloat()
                    )
                    // The x offset centers the crop horizontally on a landscape or square source.
                    bitmap = Bitmap.createBitmap(
                        bitmap,
                        (bitmap.width - bitmap.height) / 2, 0,
                        bitmap.height, bitmap.height,
                        matrix, true
                    )
                } else {
                    matrix.postScale(
                        resize.toFloat() / bitmap.width.toFloat(),
                        resize.toFloat() / bitmap.width.toFloat()
                    )
                    // The y offset centers the crop vertically on a portrait source.
                    bitmap = Bitmap.createBitmap(
                        bitmap,
                        0, (bitmap.height - bitmap.width) / 2,
                        bitmap.width, bitmap.width,
                        matrix, true
                    )
                }
            }
            return bitmap
        }

        /**
         * Keeps the source aspect ratio, fixing height when desiredWidth is larger than
         * desiredHeight and width otherwise. The other side follows from the ratio and is not
         * limited by its desired value. For a 4000x3000 source and 300x300, width is fixed at 300
         * and height is 300 / 1.333 = 225. Unlike the other resize helpers, this one also enlarges
         * small sources.
         */
        @JvmStatic
        fun resizeBitmap(
            bitmap: Bitmap,
            desiredWidth: Int,
            desiredHeight: Int
        ): Bitmap {
            val w = bitmap.width
            val h = bitmap.height
            val aspect = w.toFloat() / h.toFloat()

            val width: Int
            val height: Int
            if (desiredWidth > desiredHeight) {
                height = desiredHeight
                width = (height * aspect).toInt()
            } else {
                width = desiredWidth
                height = (width / aspect).toInt()
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }

        /**
         * Passes an oversized bitmap through resizeBitmap(Bitmap?, Int) and writes the square
         * result to the file as JPEG at quality 94, returning that square bitmap. A bitmap within
         * resize is returned untouched and nothing is written. Write errors are logged and
         * swallowed, so the returned bitmap does not show whether the file was updated.
         */
        @JvmStatic
        fun resizeBitmapFile(bm: Bitmap?, file: File, resize: Int): Bitmap? {
            var bitmap = bm
            if (bitmap != null) {
                if (bitmap.width > resize || bitmap.height > resize) {
                    bitmap = resizeBitmap(bitmap, resize)
                    if (bitmap != null) {
                        try {
                            val fos = FileOutputStream(file.absolutePath)
                            try {
                                val fos64 = FileOutputStream(file.absoluteFile)

                                // The 2048-byte buffer wraps fos, so the flush below pushes the
                                // encoded bytes through fos before the streams are closed.
                                val bos = BufferedOutputStream(fos, 2048)
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 94, bos)
                                    bos.flush()
                                } finally {
                                    fos64.closeQuietly()
                                }
                            } finally {
                                fos.closeQuietly()
                            }
                        } catch (e: Throwable) {
                            Logger.log("", e)
                        }
                    }
                }
            }
            return bitmap
        }

        /**
         * Shrinks a photo just fetched from a share into the cache to the screen size, keeping its
         * orientation tag. A missing or empty file, a video frame or a small photo stay as they are.
         */
        @JvmStatic
        fun updateCacheFile(file: File, smbFile: SMBFile) {
            if (smbFile.video || file.length() <= 0 || SharedConstants.SCREEN_WIDTH <= 0)
                return
            val options = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without allocating pixels;
            // non-positive values mean the file could not be read as an image.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return
            // The target is the screen plus SCREEN_SIZE_ADDITION on each side; a factor of 1 means
            // the photo already fits and the file is left alone.
            val sample = calculateInSampleSize(options.outWidth, options.outHeight,
                SharedConstants.SCREEN_WIDTH + SCREEN_SIZE_ADDITION, SharedConstants.SCREEN_HEIGHT + SCREEN_SIZE_ADDITION)
            if (sample <= 1)
                return
            // Orientation is read before the file is overwritten because a bitmap re-encoded by
            // compress carries no EXIF data. An unreadable header just means no tag is restored.
            val orientation = try {
                ExifInterface(file.absolutePath).getAttribute(ExifInterface.TAG_ORIENTATION)
            } catch (e: IOException) {
                null
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sample
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return
            // This overwrites the same file that was decoded; the full decode above has already
            // finished reading it before this stream truncates it.
            BufferedOutputStream(FileOutputStream(file)).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 94, it)
            }
            bitmap.recycle()
            // Writing the saved tag back makes the smaller JPEG display with the same orientation
            // as the original.
            if (orientation != null) {
                val exif = ExifInterface(file.absolutePath)
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
                exif.saveAttributes()
            }
        }

        /**
         * Picks a decoder sample factor from the source and requested sizes, returning 1 when both
         * the longer and shorter source sides already fit. The first guess uses width for a
         * landscape source and height otherwise, and equals the floor of the ratio plus one,
         * because Math.round adds another half. That guess is then adjusted by comparing the
         * sampled pixel count with the square of the shorter requested side.
         */
        @JvmStatic
        fun calculateInSampleSize(
            origWidth: Int, origHeight: Int,
            reqWidth: Int, reqHeight: Int
        ): Int {
            // Raw height and width of image
            val finalSize = max(origWidth, origHeight)
            val requestedSize = max(reqWidth, reqHeight)
            if (finalSize <= requestedSize && min(origWidth, origHeight) <= min(reqWidth, reqHeight)) {
                return 1
            }
            // For 4000x3000 against 300x300, round(13.33 + 0.5) gives 14.
            val inSampleSize =
                if (origWidth > origHeight) {
                    Math.round(origWidth.toFloat() / reqWidth.toFloat() + 0.5f)
                } else {
                    Math.round(origHeight.toFloat() / reqHeight.toFloat() + 0.5f)
                }

            if (inSampleSize <= 1) {
                return 1
            }

            // The shorter requested side is squared in Long, so 300x300 gives 90000.
            val requestedSize2 = min(reqWidth.toLong(), reqHeight.toLong()) * min(
                reqWidth.toLong(), reqHeight.toLong()
            )
            // Continuing the example, 4000/14 x 3000/14 is 285 x 214 = 60990 pixels, giving a
            // delta of about 0.68 against 90000.
            val downSampleSize = (origWidth / inSampleSize) * (origHeight / inSampleSize)
            val delta = downSampleSize.toFloat() / requestedSize2

            Logger.log("Morgan - insample: $inSampleSize downsample ${reqWidth} x $reqHeight to ${(origWidth / inSampleSize)}x${(origHeight / inSampleSize)}, req: ${requestedSize2} downSize: ${downSampleSize} delta: ${delta}")

            // Below 0.5 the factor drops by two, and below 0.8 it drops by one, never going under
            // 1; above 2.0 it rises by one. The example's 0.68 turns 14 into 13.
            return if (delta < 0.5) {
                Logger.log("Morgan - 2*decrementing insample from $inSampleSize")
                max(inSampleSize - 2, 1)
            } else if (delta < 0.8) {
                Logger.log("Morgan - decrementing insample from $inSampleSize")
                max(inSampleSize - 1, 1)
            } else if (delta > 2.0) {
                Logger.log("Morgan - incrementing insample from $inSampleSize")
                inSampleSize + 1
            } else {
                inSampleSize
            }
        }

        /**
         * Rotates by the given degrees through createBitmap, which sizes the output to the rotated
         * bounds, so 90 or 270 swap width and height. Zero returns the input, and null returns
         * null.
         */
        @JvmStatic
        fun rotateBitmap(srcBitmap: Bitmap?, rotation: Int): Bitmap? {
            if (srcBitmap == null)
                return null

            var bitmap = srcBitmap
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                bitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height,
                    matrix, true
                )
            }
            return bitmap
        }

        /**
         * Maps an EXIF orientation value to the transform that shows the image upright. Pure
         * rotations go through rotateBitmap, while flips and the two diagonal mirrors build a
         * matrix applied at the end. Normal, undefined or unknown values return the input
         * unchanged.
         */
        @JvmStatic
        fun rotateBitmapFromExif(srcBitmap: Bitmap?, orientation: Int): Bitmap? {
            if (srcBitmap == null)
                return null

            val matrix = Matrix()

            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> return rotateBitmap(srcBitmap, 180)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                // Transpose is a 90-degree rotation followed by a horizontal mirror, applied in
                // the order of the post calls.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> return rotateBitmap(srcBitmap, 90)
                // Transverse mirrors after a -90-degree rotation instead.
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> return rotateBitmap(srcBitmap, 270)
                ExifInterface.ORIENTATION_NORMAL -> return srcBitmap
                ExifInterface.ORIENTATION_UNDEFINED -> return srcBitmap
                else -> return srcBitmap
            }
            return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
        }

        /**
         * Compares every pixel with the top-left one and stops at the first difference, so a
         * uniform bitmap costs one getPixel call per pixel. It needs a bitmap whose pixels
         * getPixel can read, which hardware bitmaps such as the output of blur do not allow.
         */
        @JvmStatic
        fun isSingleColor(bitmap: Bitmap): Boolean {
            val w = bitmap.width
            val h = bitmap.height
            val pixel0 = bitmap.getPixel(0, 0)
            for (x in 0..<w) {
                for (y in 0..<h) {
                    val pixel = bitmap.getPixel(x, y)
                    if (pixel != pixel0)
                        return false
                }
            }
            return true
        }

        /**
         * Encodes the bitmap as JPEG into an 8192-byte buffered stream, at quality 84 for
         * thumbnails and 94 otherwise; a null bitmap writes nothing. A false result from compress
         * becomes an IOException, and both streams are closed in finally whether or not writing
         * succeeded.
         */
        @JvmStatic
        fun writeBitmap(bitmap: Bitmap?, file: File, thumbnail:Boolean) {
            if (bitmap != null) {
                var fos: FileOutputStream? = null
                var bos: BufferedOutputStream? = null
                try {
                    fos = FileOutputStream(file.absoluteFile)

                    bos = BufferedOutputStream(fos, 8192)
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, if (thumbnail) 84 else 94, bos)) {
                        Logger.log("Morgan - compress failed for ${file.absolutePath}")
                        throw IOException("Failed to compress bitmap")
                    }
                    bos.flush()
                    fos.flush()
                } finally {
                    bos?.closeQuietly()
                    fos?.closeQuietly()
                }
            }
        }

        /**
         * Writes a 30x30 black JPEG at thumbnail quality; the rect fill sets every pixel of the
         * freshly created bitmap to black.
         */
        @JvmStatic
        fun writeBlackFile(outFile: File) {
            val newBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(newBitmap)

            val paint = Paint()
            paint.color = Color.BLACK
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)

            writeBitmap(newBitmap, outFile, true)
        }

        /**
         * Builds a thumbnail in two decode passes. The first reads only the bounds, and the second
         * is a sampled decode using the factor from calculateInSampleSize for a 300x300 target,
         * followed by resizeBitmap and a thumbnail-quality write to outFile. An undecodable source
         * writes nothing. runBlocking waits for the IO-dispatched job, so the call returns only
         * after the file is written and blocks the calling thread until then.
         */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun writeThumbnailForBitmap(bitmapFile: File, outFile: File) {
            var autoCloseableIs: BufferedInputStream? = BufferedInputStream(FileInputStream(bitmapFile))
            try {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(autoCloseableIs, null, options)

                val thumbnailWidth = 300
                val thumbnailHight = 300
                options.inSampleSize = calculateInSampleSize(
                    options.outWidth, options.outHeight,
                    thumbnailWidth, thumbnailHight
                )
                options.inJustDecodeBounds = false

                // The bounds pass consumed the stream, so it is closed and a fresh one is opened
                // for the full decode; the finally block closes whichever stream is current.
                autoCloseableIs?.closeQuietly()
                autoCloseableIs = BufferedInputStream(FileInputStream(bitmapFile))

                runBlocking {
                    launch(Dispatchers.IO) {
                        // Decode the sampled-down bitmap from the reopened stream
                        val bitmap = BitmapFactory.decodeStream(autoCloseableIs, null, options)
                        if (bitmap != null) {
                            var thumbnail: Bitmap =
                                resizeBitmap(bitmap, thumbnailWidth, thumbnailHight)

                            writeBitmap(thumbnail, outFile, true)
                        }
                    }.join()
                }
            } finally {
                autoCloseableIs?.closeQuietly()
            }
        }
    }
}
