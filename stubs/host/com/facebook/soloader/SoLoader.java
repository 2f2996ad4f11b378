/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
  /** Native libraries do not load on the JVM: nothing to do. */
  public static void init(Context context, Object mapping) {
  }
}
