/*
 * Empty activity that InfoActivity starts with image, album and account extras.
 */
package com.bravazo.picfolio;

import android.app.Activity;

public class GoogleMapActivity extends Activity {
}
