/*
 * Shows a bitmap through one image matrix made of three parts: mBase fits or crops and turns the
 * bitmap to the frame, mAnim holds the slideshow motion, and mZoom holds the user's pinch, pan and
 * double-tap zoom. setImage must run first, because it records the frame size, resets all three
 * and rebuilds mBase, which the face centring and startAnimation read. Every change goes through
 * apply, which joins base, motion and zoom and, while zoomed in, shifts mZoom so the image stays
 * over the frame. mAnimator holds the latest animator, which moves either mAnim or mZoom.
 */
package com.bravazo.sharedlibrary;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.google.mlkit.vision.face.Face;

import java.util.Random;

/**
 * Full-screen image with pinch zoom, pan and double-tap zoom, fitted or cropped to its frame
 * ("cropToFill"), and in slideshows a slow zoom or pan ("slideshowAnimation": kenburns, zoomin,
 * zoomout) that favours the detected face.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_ZOOM = 5f;

	/**
	 * The box is in bitmap pixels before rotation and is mapped through mBase. Set it before
	 * setImage and startAnimation, or they ignore it.
	 */
	public Face mFace = null;

	private final boolean mSlideshow;
	private final boolean mTV;
	private final Matrix mBase = new Matrix();
	private final Matrix mAnim = new Matrix();
	/**
	 * Applied last, so its scale and shifts are in view pixels. Its X scale is the zoom level,
	 * where 1 means not zoomed.
	 */
	private final Matrix mZoom = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private ValueAnimator mAnimator = null;
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private float mLastX, mLastY;
	private boolean mPinching = false;

	public ZoomImageView(Context context, boolean slideshow, boolean tv) {
		super(context);
		mSlideshow = slideshow;
		mTV = tv;
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = zoomScale();
				// Bounds the step so the total stays within 1 to MAX_ZOOM. At zoom 4, a pinch
				// factor of 1.5 is cut to 1.25, which gives exactly 5.
				float factor = Math.max(1f / scale, Math.min(MAX_ZOOM / scale, detector.getScaleFactor()));
				mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
	}

	/**
	 * Shows the bitmap fitted to (or, per "cropToFill", cropped to) a frame of the given size,
	 * turned by rotation degrees, and starts the slideshow motion when this is a slideshow view.
	 */
	public void setImage(Activity activity, Bitmap bm, int viewWidth, int viewHeight, int rotation) {
		stopAnimating();
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		setImageBitmap(bm);
		mBase.reset();
		mAnim.reset();
		mZoom.reset();
		if (bm != null && viewWidth > 0 && viewHeight > 0) {
			RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
			// Turning about the centre and then mapping the rect gives the turned bounds:
			// 4000x3000 at 90 degrees becomes 3000 wide and 4000 high.
			mBase.setRotate(rotation, src.centerX(), src.centerY());
			mBase.mapRect(src);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String crop = prefs.getString("cropToFill", "never");
			float imageRatio = src.width() / src.height();
			float viewRatio = (float) viewWidth / viewHeight;
			// With "size", an image ratio of 1.5 in a 1.333 frame gives 1.125, so it crops; in a
			// 0.5625 frame it gives 2.67, so it fits.
			boolean fill = "always".equals(crop)
					|| ("orientation".equals(crop) && (imageRatio >= 1) == (viewRatio >= 1))
					|| ("size".equals(crop) && Math.max(imageRatio, viewRatio) / Math.min(imageRatio, viewRatio) < 1.25f);
			// The larger factor covers the frame and the smaller shows the whole image. For
			// 3000x2000 in 1920x1080, fill is 0.64 and fit is 0.54.
			float scale = fill ? Math.max(viewWidth / src.width(), viewHeight / src.height())
					: Math.min(viewWidth / src.width(), viewHeight / src.height());
			// centre on the face when cropping, without uncovering the frame
			float cx = src.centerX(), cy = src.centerY();
			if (fill && mFace != null) {
				float[] p = {mFace.getBoundingBox().exactCenterX(), mFace.getBoundingBox().exactCenterY()};
				mBase.mapPoints(p);
				// The bounds are half the visible span in bitmap units, so no cut edge shows. If
				// the span is larger than the image, clamp gives the midpoint.
				cx = clamp(p[0], src.left + viewWidth / scale / 2, src.right - viewWidth / scale / 2);
				cy = clamp(p[1], src.top + viewHeight / scale / 2, src.bottom - viewHeight / scale / 2);
			}
			// The chosen point goes to the origin, is scaled there, and then moves to the frame
			// centre.
			mBase.postTranslate(-cx, -cy);
			mBase.postScale(scale, scale);
			mBase.postTranslate(viewWidth / 2f, viewHeight / 2f);
		}
		apply();
		if (mSlideshow)
			startAnimation();
	}

	/** Starts the slideshow motion chosen in "slideshowAnimation", if any, over the photo's time. */
	public void startAnimation() {
		// Needs the image and frame size that setImage records.
		if (getDrawable() == null || mViewWidth == 0)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String type = prefs.getString("slideshowAnimation", "0");
		if (!"kenburns".equals(type) && !"zoomin".equals(type) && !"zoomout".equals(type))
			return;
		// In view pixels. The face is mapped only through mBase, since mAnim and mZoom are reset
		// when the motion starts.
		float[] focus = {mViewWidth / 2f, mViewHeight / 2f};
		if (mFace != null) {
			focus[0] = mFace.getBoundingBox().exactCenterX();
			focus[1] = mFace.getBoundingBox().exactCenterY();
			mBase.mapPoints(focus);
		} else if ("kenburns".equals(type)) {
			Random random = new Random();
			// A random point within the middle half of the frame.
			focus[0] = mViewWidth * (0.25f + random.nextFloat() / 2);
			focus[1] = mViewHeight * (0.25f + random.nextFloat() / 2);
		}
		Matrix zoomed = new Matrix();
		// Scaling about the focus keeps that point fixed on screen.
		zoomed.setScale(1.2f, 1.2f, focus[0], focus[1]);
		Matrix start = "zoomout".equals(type) ? zoomed : new Matrix();
		Matrix end = "zoomout".equals(type) ? new Matrix() : zoomed;
		if ("kenburns".equals(type))
			end.postTranslate((mViewWidth / 2f - focus[0]) * 0.2f, (mViewHeight / 2f - focus[1]) * 0.2f);
		// The interval is in seconds, so the default "3" gives 5000 ms. A value that is not a
		// number throws.
		long duration = Long.parseLong(prefs.getString("slideshowInterval", "3")) * 1000 + 2000;
		animate(mAnim, start, end, duration);
	}

	public void stopAnimating() {
		if (mAnimator != null)
			mAnimator.cancel();
		mAnimator = null;
	}

	public boolean isAnimating() {
		return mAnimator != null && mAnimator.isRunning();
	}

	/** A pinch is under way and not yet settled. */
	public boolean isWaiting() {
		return mPinching;
	}

	public boolean isZooming() {
		// The slack absorbs float error after animating back to 1.
		return zoomScale() > 1.01f;
	}

	/** Zooms by scale around the view point (x, y). */
	public void zoom(float scale, float x, float y) {
		stopAnimating();
		Matrix target = new Matrix(mZoom);
		// There is no lower bound. At zoom 3, a request of 2 becomes 1.667, which reaches 5.
		float factor = Math.min(scale, MAX_ZOOM / zoomScale());
		target.postScale(factor, factor, x, y);
		// Starts from a copy of the current zoom, so the motion begins where the view is.
		animate(mZoom, new Matrix(mZoom), target, mTV ? 400 : 250);
	}

	public void resetZoom() {
		stopAnimating();
		animate(mZoom, new Matrix(mZoom), new Matrix(), mTV ? 400 : 250);
	}

	/** Drops zoom, pan and slideshow motion at once. */
	public void resetMatrix() {
		stopAnimating();
		mAnim.reset();
		mZoom.reset();
		apply();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return false;
		// Runs on every event before the switch, so onScale has already been applied.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				stopAnimating();
				mPinching = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// mLast is updated even when nothing pans, so the next move measures only its own
				// step.
				if (isZooming() && !mPinching && !isAnimating()) {
					mZoom.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					apply();
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean was = mPinching;
				mPinching = false;
				return was || isZooming();
		}
		// Returning false when not zoomed or pinching reports the event as not handled.
		return mPinching || isZooming();
	}

	private float zoomScale() {
		float[] v = new float[9];
		mZoom.getValues(v);
		// The X scale alone is enough, since mZoom only ever gets uniform scales and shifts.
		return v[Matrix.MSCALE_X];
	}

	/** Moves target from start to end over duration, redrawing each frame. */
	private void animate(final Matrix target, final Matrix start, final Matrix end, long duration) {
		// Blends each of the nine values, so a blend of two scale-and-shift matrices is again one.
		// Cancelling leaves target at its last frame.
		final float[] a = new float[9], b = new float[9], v = new float[9];
		start.getValues(a);
		end.getValues(b);
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(duration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (int i = 0; i < 9; i++)
					v[i] = a[i] + (b[i] - a[i]) * f;
				target.setValues(v);
				// apply may shift mZoom, but the next frame's setValues overwrites that.
				apply();
			}
		});
		mAnimator.start();
	}

	/** Sets base, slideshow motion and zoom, keeping a zoomed image over the frame. */
	private void apply() {
		Matrix m = new Matrix(mBase);
		m.postConcat(mAnim);
		m.postConcat(mZoom);
		Drawable d = getDrawable();
		if (d != null && mViewWidth > 0 && isZooming()) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			m.mapRect(r);
			// A narrow image is centred; a wide one is shifted only as far as needed to close a
			// gap. For W 1000, left 50 and right 1550, clamp(0, -550, -50) gives -50, which moves
			// the left edge to 0.
			float dx = r.width() <= mViewWidth ? mViewWidth / 2f - r.centerX() : clamp(0, mViewWidth - r.right, -r.left);
			float dy = r.height() <= mViewHeight ? mViewHeight / 2f - r.centerY() : clamp(0, mViewHeight - r.bottom, -r.top);
			// Written back into mZoom so the correction lasts past this call.
			mZoom.postTranslate(dx, dy);
			m.postTranslate(dx, dy);
		}
		setImageMatrix(m);
	}

	private static float clamp(float value, float min, float max) {
		// When the range is empty, the midpoint is returned.
		return min > max ? (min + max) / 2 : Math.max(min, Math.min(max, value));
	}
}
