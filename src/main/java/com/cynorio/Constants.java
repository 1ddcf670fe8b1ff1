/*
 * Shared defaults for the server address, map key, order reminder, idle and apply timeouts, and
 * park limit.
 */
package com.cynorio;

public interface Constants {
    String CONFIG_SERVER_URL = "http://bill-mobile.taxiservice.example/api/v1";
    String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";
    int DEFAULT_ORDER_REMINDER_TIME = 15;
    byte DEFAULT_VERSION = 0;
    int MAX_PARKS_DEFAULT = 2;
    int DEFAULT_IDLE_TIMEOUT = 10;
    int DEFAULT_APPLY_TIMEOUT = 30;
}
