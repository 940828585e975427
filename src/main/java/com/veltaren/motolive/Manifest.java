/*
 * Declares the app's custom cloud-to-device message permission name as a constant.
 */
package com.veltaren.motolive;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.veltaren.motolive.usuario.gcm.permission.C2D_MESSAGE";
    }
}
