package com.cynorio.location;

import android.content.Context;
import android.location.Location;

import java.util.List;

/**
 * Класс с необходимыми методами обработки локаций
 */
public class LocationUtils {
    private static final int TIME_DELTA = 60 * 1000;
    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Returns metres per second. With no previous fix the time is 0, so the speed is 0.
     */
    public static float getSpeed(Location location, Location previousLocation) {
        if (previousLocation == null) {
            previousLocation = location;
        }
        double distance = distanceBetween(previousLocation, location);
        float time = getTime(location, previousLocation);
        return time > 0 ? (float) (distance / time) : 0;
    }

    public static double distanceBetween(Location l1, Location l2) {
        double lat1 = l1.getLatitude();
        double lon1 = l1.getLongitude();
        double lat2 = l2.getLatitude();
        double lon2 = l2.getLongitude();
        return distanceBetween(lat1, lon1, lat2, lon2);
    }

    /**
     * Возвращает число секунд прошедших между двумя локациями(по времени)
     *
     * @param location         первая локация
     * @param previousLocation вторая локация
     * @return число секунд прошедших между двумя локациями(по времени)
     */
    public static float getTime(Location location, Location previousLocation) {
        if (previousLocation == null) {
            previousLocation = location;
        }
        // Milliseconds to seconds: a 2500 ms gap gives 2.5.
        return (location.getTime() - previousLocation.getTime()) / 1000f;
    }

    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula using an Earth radius of 6371 km; the result is multiplied by 1000, so
        // it is in metres.
        final double R = 6371;
        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLon = (lon2 - lon1) * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) *
                        Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180);
        // a can drift a little outside 0..1 through rounding; atan2 tolerates a slightly negative
        // 1 - a where asin would not.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c * 1000;
    }

    /**
     * Returns 0 when there is no previous fix, because the location is measured against itself.
     */
    public static float getDistance(Location location, Location previousLocation) {
        if (previousLocation == null) {
            previousLocation = location;
        }
        return (float) distanceBetween(previousLocation, location);
    }

    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        return isBetterLocation(location, currentBestLocation, TIME_DELTA);
    }

    /**
     * Возвращает true, если текущая локация лучше предыдущей, и false в обратном случае
     *
     * @param location                текущая локация
     * @param currentBestLocation     предыдущая локация
     * @param significantlyNewerDelta временная дельта.
     *                                current с виду лучше предыдущей, если время
     *                                первой больше, чем время второй на временную дельту,
     *                                заданную как третий параметр.
     * @return true, если текущая локация лучше предыдущей, и false в обратном случае
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation, int significantlyNewerDelta) {
        if (currentBestLocation == null) {
            return true;
        }
        // A GPS fix always replaces the current one, whatever its age or accuracy, so the time and
        // accuracy checks below only apply to other providers.
        if (location.getProvider() != null && location.getProvider().equals(android.location.LocationManager.GPS_PROVIDER)) {
            return true;
        }

        // Проверка: слишком ли старая локация?
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // With the default one-minute delta, a fix more than 60000 ms newer always wins and one
        // more than 60000 ms older always loses.
        boolean isSignificantlyNewer = timeDelta > significantlyNewerDelta;
        boolean isSignificantlyOlder = timeDelta < -significantlyNewerDelta;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // Если временная дельта между локациями значительно весомая
            // то в любом случае возвращаем "true"
            return true;
        } else if (isSignificantlyOlder) {
            // Если временная дельта между локациями значительно весомая
            // то в любом случае возвращаем "false"
            return false;
        }

        // Проверка точности локаций: насколько они точные?
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A fix more than 200 m worse is accepted only through the branches above.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Проверим, являются ли локации одного провайдера
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Установить флаг установки текущей локации
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            // A newer but slightly less accurate fix is kept only when it comes from the same
            // provider as the current one.
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * GPS enabled means true. GPS present but off means false. With no GPS provider at all, the
     * network provider decides: true when it is enabled or missing, false only when it exists but
     * is off.
     */
    public static boolean isGpsEnabled(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // get all providers and enabled providers
        List<String> allProviders = lm.getProviders(false);
        List<String> providers = lm.getProviders(true);
        if (providers != null && providers.contains(android.location.LocationManager.GPS_PROVIDER)) {
            return true;
        } else if (allProviders != null && allProviders.contains(android.location.LocationManager.GPS_PROVIDER)) {
            return false;
        } else {
            return (providers != null && providers.contains(android.location.LocationManager.NETWORK_PROVIDER))
                    || allProviders == null || !allProviders.contains(android.location.LocationManager.NETWORK_PROVIDER);
        }
    }
}
