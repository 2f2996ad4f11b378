/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /**
   * Fixed false; React Native sets it when load() runs.
   */
  val fabricEnabled: Boolean = false
}
