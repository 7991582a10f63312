/*
 * Empty Activity subclass; it adds nothing to the platform Activity.
 */
package com.oblefen.clonecameraplaystore;

import android.app.Activity;

public class CCActivity extends Activity {
}
