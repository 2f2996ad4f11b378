/*
 * Stand-in for the class that the string-hiding build plug-in generates: the SDK's hidden strings
 * are not decoded here; each id gives a placeholder that names it.
 */
package io.michaelrocks.paranoid;

public final class Deobfuscator$sdk$Release {
  public static String getString(long id) {
    return "#" + id;
  }
}
