/*
 * Defines the string names of two Android permissions as constants in a nested permission class.
 */
package com.dorrobex.kaoshizhiji;

public final class Manifest {
  public static final class permission {
    public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    public static final String JPUSH_MESSAGE = "com.dorrobex.kaoshizhiji.permission.JPUSH_MESSAGE";
  }
}
