package com.facebook.react;

import java.util.ArrayList;
import java.util.Arrays;
import tech.solrero.XpointPackage;

/** The autolinking list: the native packages this app's JS uses. */
public class PackageList {
  /**
   * The host is not used; every host gets the same package list.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    // A new mutable list on each call, so a caller may add packages without affecting later calls.
    return new ArrayList<>(Arrays.<ReactPackage>asList(new XpointPackage()));
  }
}
