/*
 * Holds the app's custom permission names as string constants, each prefixed with the application
 * id, inside the nested permission class.
 */
package com.norrafen.nabshow;

/**
 * Permission names scoped to the application id com.norrafen.nabshow.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.norrafen.nabshow.permission.C2D_MESSAGE";

    public static final String MAPS_RECEIVE="com.norrafen.nabshow.permission.MAPS_RECEIVE";

    public static final String RECEIVE_ADM_MESSAGE="com.norrafen.nabshow.permission.RECEIVE_ADM_MESSAGE";

    public static final String UA_DATA="com.norrafen.nabshow.permission.UA_DATA";
  }
}
