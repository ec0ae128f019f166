/*
 * Holds two permission names as string constants: one specific to this app's package, one for the
 * platform wake lock.
 */
package com;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brabelor.pureinstrumentalsvol1_new.permission.C2D_MESSAGE";
        public static final String WAKE_LOCK="android.permission.WAKE_LOCK";
    }
}
