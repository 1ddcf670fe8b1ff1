/*
 * Connects an order to a Taximeter. It decides whether the meter runs for the current order and
 * passes every tariff and zone through the TaximeterCalcMethod adapters before the meter gets it.
 * It then builds the shown price from the meter's totals plus the order's extras minus its
 * discount. getTripPrice is the base sum that getPrice, getExtrasPrice and getDiscountAmount all
 * build on.
 */
package com.cynorio.taximeter;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.utils.TimeUtils;

public class TaximeterHelper {

    /**
     * Skips the tariff swap when the meter already holds an equal tariff, so an unchanged tariff
     * is not adapted and set again.
     */
    public static void changeTaximeterTariff(App app, Order currentOrder, Taximeter taximeter) {
        if (currentOrder.tariff != null && isUseTaximeter(app, currentOrder)) {
            if (!currentOrder.tariff.equals(taximeter.getTariff())) {
                setTariff(taximeter, currentOrder, currentOrder.tariff);
            }
        }
    }

    /**
     * The checks go in order: no order falls back to the app preference; not ON_ROUTE or no type
     * gives false; a non-OWN order with a negative tariff id, or a zero-price order of a taximeter
     * type, gives true; other zero-price orders give false. A fixed-price order then goes by its
     * method. For example, TRANSFERS_ENABLED on a non-transfer order gives false.
     */
    public static boolean isUseTaximeter(App app, Order currentOrder) {
        boolean useTaximeter;
        if (currentOrder == null) {
            useTaximeter = app.getPreferences().isTaximeterEnabled();
        } else if (currentOrder.status != Order.Status.ON_ROUTE || currentOrder.type == null) {
            useTaximeter = false;
        } else if ((currentOrder.source != Order.Source.OWN && currentOrder.tariff != null && currentOrder.tariff.tariffId < 0) ||
                (currentOrder.price == 0 && currentOrder.type.taximeter)) {
            useTaximeter = true;
        } else {
            if (currentOrder.price == 0) {
                useTaximeter = false;
            } else {
                // For fixed-price orders the order's own method decides, else its type's, and some
                // methods depend on whether the order is a transfer.
                switch (TaximeterCalcMethod.forOrder(currentOrder)) {
                    case TRANSFERS_DISABLED:
                    case ONLY_TIME_TRANSFERS_DISABLED:
                        useTaximeter = !currentOrder.transfer;
                        break;
                    case TRANSFERS_ENABLED:
                        useTaximeter = currentOrder.transfer;
                        break;
                    case ONLY_TIME_ENABLED:
                    case ALWAYS_ENABLED:
                        useTaximeter = true;
                        break;
                    case ALWAYS_DISABLED:
                    default:
                        useTaximeter = false;
                        break;
                }
            }
        }
        return useTaximeter;
    }

    public static void setTariff(Taximeter taximeter, Order currentOrder, Tariff tariff) {
        tariff = TaximeterCalcMethod.adaptTariff(tariff, currentOrder);
        taximeter.setTariff(tariff);
    }

    public static void startTaximeter(Taximeter taximeter, Order currentOrder, Tariff tariff) {
        // Resets first, so each start begins from zero totals, even when no tariff can be found
        // and the meter stays stopped.
        taximeter.stopAndReset();
        if (currentOrder != null && tariff == null && currentOrder.carType != null && currentOrder.type != null) {
            // With no tariff given, looks one up by order type, car type, today's weekday and the
            // order date's minutes from midnight.
            tariff = Tariff.getTariff(currentOrder.type.getId(), currentOrder.carType.getId(), TimeUtils.getWeekDay(), TimeUtils.minutesFromMidnight(currentOrder.date));
        }
        if (tariff != null) {
            tariff = TaximeterCalcMethod.adaptTariff(tariff, currentOrder);
            taximeter.start(tariff);
        }
    }

    public static void setTariffZone(Taximeter taximeter, Order currentOrder, TariffZone tariffZone) {
        tariffZone = TaximeterCalcMethod.adaptTariffZone(tariffZone, currentOrder);
        taximeter.setTariffZone(tariffZone);
    }

    public static double getPrice(App app, Taximeter taximeter, Order currentOrder) {
        // Defaults to the final price, end charge and rounding included.
        return getPrice(app, taximeter, currentOrder, true);
    }

    public static double getPrice(App app, Taximeter taximeter, Order currentOrder, boolean includeEndCharge) {
        double price = getTripPrice(taximeter, currentOrder, includeEndCharge);
        if (currentOrder != null) {
            // Extras and discount are both worked out from the trip price before either is
            // applied. With no order, the result is the unrounded trip price.
            price += OrderHelper.getExtrasPrice(currentOrder, taximeter.getTariff(), price) - OrderHelper.getDiscountAmount(currentOrder, price);
            if (includeEndCharge) {
                // Rounding is applied only to the final price, not to the running price without
                // the end charge.
                price = OrderHelper.roundPrice(app, price);
            }
            price = Math.max(price, 0);
        }
        return price;
    }

    public static double getTripPrice(Taximeter taximeter, Order currentOrder, boolean includeEndCharge) {
        // Sums minimum price, per-statement charges, start charge and waiting, then clamps the
        // result at zero.
        double price = taximeter.getMinPrice() +
                taximeter.getStatementsPrice() +
                taximeter.getStartCharge() +
                OrderHelper.getWaitPrice(currentOrder, taximeter.getTariff());
        if (includeEndCharge) {
            price += taximeter.getEndCharge();
        }
        return Math.max(price, 0);
    }

    public static double getExtrasPrice(Taximeter taximeter, Order currentOrder) {
        // Uses the full trip price with end charge, matching what getPrice bases extras on by
        // default.
        return OrderHelper.getExtrasPrice(currentOrder, taximeter.getTariff(), getTripPrice(taximeter, currentOrder, true));
    }

    public static double getDiscountAmount(Taximeter taximeter, Order currentOrder) {
        return OrderHelper.getDiscountAmount(currentOrder, getTripPrice(taximeter, currentOrder, true));
    }

}
