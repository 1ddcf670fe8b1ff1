/*
 * Defines how a taximeter treats orders that already carry a fixed price, each mode keyed by an
 * integer id. forOrder picks the mode, preferring the order's own setting over its type's.
 * adaptTariff and adaptTariffZone then change the given tariff or zone fields in place and return
 * the same object. Both return their input untouched when the order has no price (price 0) or is
 * missing. They also return it untouched when the order neither comes from OWN nor sets its own
 * method.
 */
package com.cynorio.taximeter;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.Transfer;
import com.cynorio.order.OrderHelper;

import java.util.HashMap;
import java.util.Map;

public enum TaximeterCalcMethod {
    ALWAYS_DISABLED(0),
    ALWAYS_ENABLED(1),
    TRANSFERS_ENABLED(2),
    TRANSFERS_DISABLED(3),
    ONLY_TIME_ENABLED(4),
    ONLY_TIME_TRANSFERS_DISABLED(5);

    /**
     * Integer key used by get; every constant has a distinct id, so lookup ends up with exactly
     * one entry per constant.
     */
    private int id;

    private static final Map<Integer, TaximeterCalcMethod> lookup = new HashMap<>();

    static {
        for (TaximeterCalcMethod method : TaximeterCalcMethod.values()) {
            lookup.put(method.id, method);
        }
    }

    TaximeterCalcMethod(int id) {
        this.id = id;
    }

    /**
     * Returns null for an id that matches no constant, so callers must handle a missing mode.
     */
    public static TaximeterCalcMethod get(int id) {
        return lookup.get(id);
    }

    /**
     * The order's own method when it has one, else its type's.
     */
    public static TaximeterCalcMethod forOrder(Order order) {
        // When the order has no own method, order.type must be non-null here.
        return order.taximeterCalcMethod != null ? order.taximeterCalcMethod : order.type.taximeterWithPrice;
    }

    /**
     * Compares by identity; with no arguments it returns false.
     */
    public boolean in(TaximeterCalcMethod... methods) {
        for (TaximeterCalcMethod method : methods) {
            if (this == method) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapts the tariff to the order's fixed price: time only calculation and/or transfer prices.
     */
    public static Tariff adaptTariff(Tariff tariff, Order order) {
        if (tariff == null || order == null || order.type == null || (order.price == 0 && order.type.taximeter) || order.price == 0) {
            return tariff;
        }
        if (order.source == Order.Source.OWN || order.taximeterCalcMethod != null) {
            TaximeterCalcMethod method = forOrder(order);
            if (method.in(ONLY_TIME_ENABLED, ONLY_TIME_TRANSFERS_DISABLED)) {
                // Sets the minimum price so that adding extras and subtracting the discount later
                // lands back on the fixed price. For example, price 100, discount 10 and extras 20
                // give minPrice 90, and 90 + 20 - 10 = 100 when extras and discount come out the
                // same. With pricePerKm at 0, only time adds to it.
                tariff.minPrice = order.price + OrderHelper.getDiscountAmount(order, order.price) - OrderHelper.getExtrasPrice(order, order.tariff, order.price);
                tariff.pricePerKm = 0;
            }
            // Runs after the time-only step, so an ONLY_TIME_ENABLED transfer order has its
            // minPrice replaced by the transfer price, while pricePerKm stays 0.
            if (order.transfer && method.in(ONLY_TIME_ENABLED, TRANSFERS_ENABLED, ALWAYS_ENABLED)) {
                Transfer transfer = Transfer.getByOrder(order);
                if (transfer != null) {
                    tariff.minPrice = transfer.price;
                    tariff.minPriceIncludesKms = transfer.distance;
                    tariff.minPriceIncludesMinutes = transfer.time;
                    // A negative transfer wait time keeps the tariff's own included wait minutes.
                    tariff.minPriceIncludesWaitMinutes = transfer.waitTime >= 0 ? transfer.waitTime : tariff.minPriceIncludesWaitMinutes;
                    tariff.name = String.format("%s (%s)", tariff.name, transfer.name);
                }

                // A negative included distance or time is treated as unlimited, and
                // minPriceOperation is switched to OR.
                if (tariff.minPriceIncludesKms < 0) {
                    tariff.minPriceIncludesKms = Integer.MAX_VALUE;
                    tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_OR;
                }
                if (tariff.minPriceIncludesMinutes < 0) {
                    tariff.minPriceIncludesMinutes = Integer.MAX_VALUE;
                    tariff.minPriceOperation = Tariff.MIN_PRICE_OPERATION_OR;
                }
            }
        }
        return tariff;
    }

    public static TariffZone adaptTariffZone(TariffZone tariffZone, Order order) {
        if (tariffZone == null || order == null || order.type == null || (order.price == 0 && order.type.taximeter) || order.price == 0) {
            return tariffZone;
        }
        if (order.source == Order.Source.OWN || order.taximeterCalcMethod != null) {
            TaximeterCalcMethod method = forOrder(order);
            // Unlike adaptTariff, any transfer order clears the zone charges here, whatever its
            // method, as long as the outer source/method check passes.
            if (method.in(ONLY_TIME_ENABLED, ONLY_TIME_TRANSFERS_DISABLED) || order.transfer) {
                tariffZone.pricePerKm = 0;
                tariffZone.charge = 0;
                tariffZone.endCharge = 0;
                tariffZone.startCharge = 0;
            }
        }
        return tariffZone;
    }
}
