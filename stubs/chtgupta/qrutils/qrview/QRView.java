// Stands in for chtgupta QRUtils' QRView (not served); the code is made by zxing core.
package chtgupta.qrutils.qrview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** A view showing the QR code of its data, drawn once build() is called. */
public class QRView extends ImageView {
	private final List<QRViewListener> mListeners = new ArrayList<>();
	private int mSize = 200;
	private ErrorCorrection mErrorCorrection = ErrorCorrection.L;
	private int mForeground = Color.BLACK;
	private int mBackground = Color.WHITE;
	private String mData = "";

	public QRView(Context context) {
		super(context);
	}

	public void setSize(int size, int unit) {
		mSize = unit == QRParams.DP ? Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics())) : size;
	}

	public void setErrorCorrectionLevel(ErrorCorrection level) {
		mErrorCorrection = level;
	}

	public void setQRForegroundColor(int color) {
		mForeground = color;
	}

	public void setQRBackgroundColor(int color) {
		mBackground = color;
	}

	public void setData(String data) {
		mData = data;
	}

	public void addListener(QRViewListener listener) {
		mListeners.add(listener);
	}

	public void build() {
		for (QRViewListener l : mListeners)
			l.onQRInitiated();
		for (QRViewListener l : mListeners)
			l.onQRGenerating();
		Bitmap bitmap;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.ERROR_CORRECTION, mErrorCorrection.level);
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(mData, BarcodeFormat.QR_CODE, mSize, mSize, hints);
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = matrix.get(x, y) ? mForeground : mBackground;
			bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			for (QRViewListener l : mListeners)
				l.onError();
			return;
		}
		setImageBitmap(bitmap);
		for (QRViewListener l : mListeners)
			l.onQRGenerated(bitmap);
	}
}
