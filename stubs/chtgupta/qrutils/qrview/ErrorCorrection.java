// Stands in for chtgupta QRUtils' ErrorCorrection (not served).
package chtgupta.qrutils.qrview;

/** QR error correction levels, handed on to zxing's. */
public enum ErrorCorrection {
	L(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.L),
	M(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M),
	Q(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.Q),
	H(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);

	final com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level;

	ErrorCorrection(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level) {
		this.level = level;
	}
}
