/*
 * Holds the C2D_MESSAGE permission string as a constant inside a nested permission class.
 */
package com.adcolony.unityplugin;

/** Permissions for this application. */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.caldelix.dronewar_goo.permission.C2D_MESSAGE";
  }
}
