/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
