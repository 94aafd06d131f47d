// Stands in for chtgupta QRUtils' QRParams (not served).
package chtgupta.qrutils.qrview;

/** Units for QRView.setSize. */
public class QRParams {
	public static final int PX = 0;
	public static final int DP = 1;
}
