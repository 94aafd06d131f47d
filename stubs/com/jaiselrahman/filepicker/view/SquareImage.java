// Stands in for jaiselrahman FilePicker's SquareImage (not served).
package com.jaiselrahman.filepicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView as tall as it is wide. */
public class SquareImage extends ImageView {
	public SquareImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
