/*
 * Holds one custom permission name as a public string constant.
 */
package com.welmelin.aromatherapy;

public final class Manifest {
  public static final class permission {
    public static final String bridge = "com.welmelin.aromatherapy.andpermission.bridge";
  }
}
