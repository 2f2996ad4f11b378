/* Stand-in for react-native-splash-screen (host program): only the members this app calls. */
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public final class SplashScreen {
  /** Shows a plain full-screen dialog over the activity while React starts. */
  public static void show(Activity activity) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    dialog.setCancelable(false);
    dialog.show();
  }
}
