package com.bravazo.sharedlibrary;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.google.mlkit.vision.face.Face;

/**
 * Finds the main face of a photo, so zooming and cropping can keep it in view.
 */
public class FaceUtils {
	private static final int MAX_FACES = 5;
	private static final int MAX_SIZE = 640;

	/** The largest face in the bitmap, in its pixels, or null when there is none. */
	public static Face extractFace(Bitmap bm) {
		// the detector takes an RGB_565 bitmap of even width; a smaller copy is quicker
		float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bm.getWidth(), bm.getHeight()));
		int w = Math.max(2, Math.round(bm.getWidth() * scale) & ~1);
		int h = Math.max(1, Math.round(bm.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(bm, w, h, true).copy(Bitmap.Config.RGB_565, false);
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
		int found = new FaceDetector(w, h, MAX_FACES).findFaces(small, faces);
		FaceDetector.Face best = null;
		for (int i = 0; i < found; i++) {
			if (best == null || faces[i].eyesDistance() > best.eyesDistance())
				best = faces[i];
		}
		if (best == null)
			return null;
		PointF mid = new PointF();
		best.getMidPoint(mid);
		float half = best.eyesDistance() * 1.5f / scale;
		float cx = mid.x / scale;
		float cy = mid.y / scale;
		Rect box = new Rect(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half), Math.round(cy + half * 1.3f));
		box.intersect(0, 0, bm.getWidth(), bm.getHeight());
		return new Face(box);
	}
}
