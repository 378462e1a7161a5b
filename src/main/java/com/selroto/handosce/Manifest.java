/*
 * Holds the custom JPUSH_MESSAGE permission name as a constant.
 */
package com.selroto.handosce;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.selroto.handosce.permission.JPUSH_MESSAGE";
  }
}
