/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.react.bridge;

public final class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }
}
