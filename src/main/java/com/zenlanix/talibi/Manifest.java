package com.zenlanix.talibi;

/**
 * Holds the custom permission name used for push message delivery.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to register and receive push notifications
     */
    public static final String C2D_MESSAGE="com.zenlanix.talibi.permission.C2D_MESSAGE";
  }
}
