// Stands in for chtgupta QRUtils' QRViewListener (not served).
package chtgupta.qrutils.qrview;

import android.graphics.Bitmap;

/** Hears how QRView's code generation goes. */
public interface QRViewListener {
	void onQRInitiated();

	void onQRGenerating();

	void onQRGenerated(Bitmap bitmap);

	void onError();
}
