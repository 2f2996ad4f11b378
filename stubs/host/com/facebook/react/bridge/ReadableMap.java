/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plain in-memory map; values are strings, numbers, booleans, maps, arrays or null. */
public class ReadableMap {
  protected final Map<String, Object> values = new LinkedHashMap<>();

  public String getString(String key) {
    return (String) values.get(key);
  }

  public ReadableMap getMap(String key) {
    return (ReadableMap) values.get(key);
  }


  @Override
  public String toString() {
    return values.toString();
  }
}
