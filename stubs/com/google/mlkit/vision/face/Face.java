// Stands in for ML Kit face detection's Face (com.google.mlkit:face-detection, not served).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** A detected face: its bounds in the bitmap's pixels. */
public class Face {
	private final Rect mBoundingBox;

	public Face(Rect boundingBox) {
		mBoundingBox = boundingBox;
	}

	public Rect getBoundingBox() {
		return mBoundingBox;
	}
}
