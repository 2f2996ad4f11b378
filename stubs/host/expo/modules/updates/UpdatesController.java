/* Stand-in for Expo (host program): only the members this app calls. */
package expo.modules.updates;

import android.content.Context;

public final class UpdatesController {
  /** The app runs its embedded bundle; there is no update server to ask. */
  public static void initialize(Context context) {
  }
}
