package com.bridenia.mitmi;

/**
 * Permission required by the Android Google Cloud Messaging library.
 */
public final class Manifest {

    public static final class permission {
	public static final String C2D_MESSAGE = "com.bridenia.mitmi.permission.C2D_MESSAGE";
    }
}
