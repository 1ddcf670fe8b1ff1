package com.cynorio.order;

import android.location.Location;
import android.support.v4.app.FragmentActivity;

import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.db.OrderExtra;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffExtra;
import com.cynorio.location.LocationUtils;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.ui.fragment.dialog.OrderPriceDialogFragment;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Order rules and the price parts that come from the order rather than from the taximeter. A null
 * order or tariff gives 0 for every price part.
 */
public class OrderHelper {

    /**
     * The driver may start an order no earlier than its reminder time before the order's date.
     */
    public static boolean canStartPerforming(Order order) {
        // For example, with a reminder of 30 and an order at 12:00, starting is allowed from
        // 11:30. With no date, starting is allowed at any time. The 60000L keeps the
        // multiplication in long.
        return order.date == null
                || order.date.getTime() - System.currentTimeMillis() <= order.getReminderTime() * 60000L;
    }

    public static boolean canCancelOrder(Order order) {
        return order != null && order.type != null && order.type.driverCanCancel;
    }

    /**
     * True when the config sets an arrival distance and the last known location is farther than
     * that from the pickup point. Without a location or pickup coordinates the driver is not held
     * back.
     */
    public static boolean isFarFromClient(App app, Order order) {
        int maxDistance = app.getPreferences().getArrivedStateDistance();
        Location location = app.getLocationManager().getLastLocation();
        if (maxDistance <= 0 || location == null || order == null) {
            return false;
        }
        Address from = order.getAddress();
        // The pickup row's coordinates are used unless both are 0; a 0,0 point counts as unknown.
        // Then the order's own coordinates are used.
        double lat = from.lat != 0 || from.lng != 0 ? from.lat : order.lat;
        double lng = from.lat != 0 || from.lng != 0 ? from.lng : order.lng;
        if (lat == 0 && lng == 0) {
            return false;
        }
        return LocationUtils.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng) > maxDistance;
    }

    /**
     * Opens the price and payment dialog; a running taximeter is paused first (the dialog's
     * cancel resumes it).
     */
    public static void doneOrder(App app, FragmentActivity activity, Order order) {
        Taximeter taximeter = app.getTaximeter();
        if (taximeter.getStatus() == Taximeter.Status.STARTED) {
            taximeter.pause(true);
        }
        OrderPriceDialogFragment.show(order.getId(), activity);
    }

    /**
     * Paid waiting minutes: from arrival to on route (or now), less the minutes the tariff
     * includes, never below 0.
     */
    public static int getWaitTime(Order order, Tariff tariff) {
        if (order == null || order.arrivedDate == null) {
            return 0;
        }
        Date end = order.onRouteDate != null ? order.onRouteDate : new Date();
        // For example, arrival at 10:00 and on route at 10:12:30 give 12.5 minutes. With 5 minutes
        // included, 7.5 remain, and the cast below pays 7.
        double minutes = (end.getTime() - order.arrivedDate.getTime()) / 60000d;
        if (tariff != null) {
            minutes -= tariff.minPriceIncludesWaitMinutes;
        }
        return (int) Math.max(minutes, 0);
    }

    public static double getWaitPrice(Order order, Tariff tariff) {
        // A missing tariff gives 0, not the wait time at no price.
        return tariff == null ? 0 : getWaitTime(order, tariff) * tariff.pricePerWaitMinute;
    }

    /**
     * The order's extras priced by the tariff: each a fixed price plus a percent of base.
     */
    public static double getExtrasPrice(Order order, Tariff tariff, double base) {
        if (order == null || tariff == null || order.getId() == null || tariff.getId() == null) {
            return 0;
        }
        // The join also matches on Kind, so a car extra and a driver extra with the same id are
        // kept apart.
        List<TariffExtra> extras = new Select("TariffExtras.*").from(TariffExtra.class)
                .innerJoin(OrderExtra.class)
                .on("TariffExtras.ExtraId = OrderExtras.ExtraId and TariffExtras.Kind = OrderExtras.Kind")
                .where("TariffExtras.Tariff = ? and OrderExtras.OrderId = ?", tariff.getId(), order.getId())
                .execute();
        double price = 0;
        for (TariffExtra extra : extras) {
            // For example, a price of 50 with 10 percent of a base of 300 gives 80.
            price += extra.price + base * extra.percent / 100;
        }
        return price;
    }

    /**
     * For example a sum of 10 and 5 percent of 200 give 20.
     */
    public static double getDiscountAmount(Order order, double price) {
        return order == null ? 0 : order.discountSum + price * order.discountPercent / 100;
    }

    /**
     * Rounds to a multiple of the configured step: up, or to the nearest one. A step of 0 or less
     * leaves the price as it is.
     */
    public static double roundPrice(App app, double price) {
        // Going through the float's decimal string keeps 0.1f as 0.1. Widening it directly would
        // give 0.10000000149011612.
        double step = Double.parseDouble(Float.toString(app.getPreferences().getRoundPrice()));
        if (step <= 0) {
            return price;
        }
        // The small margin keeps float noise such as 13.000000000000002 steps from rounding up.
        double steps = app.getPreferences().isRoundPriceUp() ? Math.ceil(price / step - 1e-9) : Math.round(price / step);
        // BigDecimal keeps the product exact: 3 steps of 0.1 give 0.3, not 0.30000000000000004.
        return BigDecimal.valueOf(steps).multiply(BigDecimal.valueOf(step)).doubleValue();
    }
}
