/* Stand-in for Expo (host program): only the members this app calls. */
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public final class ApplicationLifecycleDispatcher {
  /** No Expo modules are installed here, so there is no listener to dispatch to. */
  public static void onApplicationCreate(Application application) {
  }

  public static void onConfigurationChanged(Application application, Configuration newConfig) {
  }
}
