// Stands in for castorflex SmoothProgressBar's CircularProgressDrawable (library-circular, not served).
package fr.castorflex.android.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** An indeterminate spinner: an arc that turns and grows and shrinks. */
public class CircularProgressDrawable extends Drawable implements Animatable {
	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_ROUNDED = 1;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mSweepSpeed;
	private final float mStrokeWidth;
	private boolean mRunning = false;
	private long mStart;

	private CircularProgressDrawable(int color, float sweepSpeed, float strokeWidth, int style) {
		mSweepSpeed = sweepSpeed;
		mStrokeWidth = strokeWidth;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(color);
		mPaint.setStrokeCap(style == STYLE_ROUNDED ? Paint.Cap.ROUND : Paint.Cap.BUTT);
	}

	@Override
	public void draw(Canvas canvas) {
		// The sweep follows this one fixed cosine curve, whereas the library's Builder can also
		// set rotation speed, minimum and maximum sweep angles, several colours and interpolators.
		float t = (SystemClock.uptimeMillis() - mStart) * mSweepSpeed / 1000f;
		float rotation = (t * 360f) % 360f;
		// the arc swings between 20 and 290 degrees every 1.5 turns
		float sweep = 20f + 270f * (float) (0.5 - 0.5 * Math.cos(t * Math.PI / 0.75));
		RectF r = new RectF(getBounds());
		float inset = mStrokeWidth / 2 + 0.5f;
		r.inset(inset, inset);
		canvas.drawArc(r, rotation, sweep, false, mPaint);
		if (mRunning)
			invalidateSelf();
	}

	@Override
	public void start() {
		mRunning = true;
		mStart = SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void stop() {
		mRunning = false;
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (visible && !mRunning)
			start();
		else if (!visible)
			stop();
		return changed;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Builder {
		private int mColor = 0xFF33B5E5;
		private float mSweepSpeed = 1f;
		private float mStrokeWidth;
		private int mStyle = STYLE_NORMAL;

		public Builder(Context context) {
			mStrokeWidth = 4 * context.getResources().getDisplayMetrics().density;
		}

		public Builder color(int color) {
			mColor = color;
			return this;
		}

		public Builder sweepSpeed(float sweepSpeed) {
			mSweepSpeed = sweepSpeed;
			return this;
		}

		public Builder strokeWidth(float strokeWidth) {
			mStrokeWidth = strokeWidth;
			return this;
		}

		public Builder style(int style) {
			mStyle = style;
			return this;
		}

		public CircularProgressDrawable build() {
			return new CircularProgressDrawable(mColor, mSweepSpeed, mStrokeWidth, mStyle);
		}
	}
}
