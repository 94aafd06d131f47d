package com.bravazo.sharedlibrary.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.RenderScript;
import android.widget.ImageView;

/**
 * Blurs a bitmap into an ImageView: Blurry.with(context).radius(r).sampling(s).color(c).from(bm).into(rs, view).
 * The bitmap is shrunk by the sampling factor, box blurred in plain Java and tinted with the color; the
 * RenderScript argument is accepted and not used.
 */
public class Blurry {
	public static Composer with(Context context) {
		return new Composer(context);
	}

	public static class Composer {
		private final Context mContext;
		private int mRadius = 25;
		private int mSampling = 1;
		private int mColor = 0;

		Composer(Context context) {
			mContext = context;
		}

		public Composer radius(int radius) {
			mRadius = radius;
			return this;
		}

		public Composer sampling(int sampling) {
			mSampling = sampling;
			return this;
		}

		public Composer color(int color) {
			mColor = color;
			return this;
		}

		public BitmapComposer from(Bitmap bitmap) {
			return new BitmapComposer(this, bitmap);
		}
	}

	public static class BitmapComposer {
		private final Composer mComposer;
		private final Bitmap mBitmap;

		BitmapComposer(Composer composer, Bitmap bitmap) {
			mComposer = composer;
			mBitmap = bitmap;
		}

		/** Blurs on the calling thread and sets the result on the view's thread. */
		public void into(RenderScript renderScript, final ImageView target) {
			final Bitmap blurred = blur(mBitmap, mComposer.mRadius, mComposer.mSampling, mComposer.mColor);
			target.post(new Runnable() {
				@Override
				public void run() {
					target.setImageDrawable(new BitmapDrawable(mComposer.mContext.getResources(), blurred));
				}
			});
		}
	}

	static Bitmap blur(Bitmap source, int radius, int sampling, int color) {
		int sample = Math.max(1, sampling);
		int w = Math.max(1, source.getWidth() / sample);
		int h = Math.max(1, source.getHeight() / sample);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		int r = Math.max(1, radius / 2);
		// two box passes each way come close to a gaussian
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pixels, w, h, r, true);
			boxBlur(pixels, w, h, r, false);
		}
		small.setPixels(pixels, 0, w, 0, 0, w, h);
		if (color != 0)
			new Canvas(small).drawColor(color);
		return small;
	}

	/** One running-sum box blur along rows (horizontal) or columns. */
	private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++)
				line[i] = pixels[horizontal ? l * w + i : i * w + l];
			int a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = line[Math.min(len - 1, Math.max(0, i))];
				a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			int n = 2 * r + 1;
			for (int i = 0; i < len; i++) {
				pixels[horizontal ? l * w + i : i * w + l] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
				int out = line[Math.max(0, i - r)];
				int in = line[Math.min(len - 1, i + r + 1)];
				a += (in >>> 24) - (out >>> 24);
				red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}
}
