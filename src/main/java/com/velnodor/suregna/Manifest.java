/*
 * Holds two custom permission name strings as constants, grouped under a nested permission class.
 */
package com.velnodor.suregna;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.velnodor.suregna.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "com.velnodor.suregna.permission.PROCESS_PUSH_MSG";
  }
}
