/*
 * Converts between metres and kilometres by dividing or multiplying by 1000.
 */
package com.cynorio.utils;

public class DistanceUtils {

    public static double mToKm(double meters) {
        return meters / 1000;
    }

    public static double kmToM(double kilometers) {
        return kilometers * 1000;
    }
}
