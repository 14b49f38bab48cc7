/*
 * Constant strings for the two custom permission names, so code can use these fields instead of
 * repeating the literals.
 */
package com.lanmelix.bluetooth.bluetoothlegatt;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.lanmelix.bluetooth.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="com.lanmelix.bluetooth.bluetoothlegatt.permission.C2D_MESSAGE";
    }
}
