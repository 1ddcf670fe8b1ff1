/*
 * Checks OrderHelper's price arithmetic against one tariff built from CommonTariffData. It covers
 * wait time and wait price from the arrival and on-route dates, the price of the extras attached
 * to the order, and the discount amount. It also covers roundPrice under the rounding step and
 * direction stored in the preferences.
 */
package com.cynorio.order;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.OrderExtra;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.CommonTariffData;
import com.cynorio.socket.data.TariffExtraData;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** OrderHelper's price rules: waiting, extras, discount and rounding. */
@RunWith(RobolectricTestRunner.class)
public class OrderHelperTest {
    App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Builds one tariff extra with a fixed price and a percentage of the base.
     */
    static TariffExtraData extra(int id, float price, float percent) {
        TariffExtraData e = new TariffExtraData();
        e.extraId = id;
        e.price = price;
        e.percent = percent;
        return e;
    }

    @Test
    public void waitExtrasDiscountAndRounding() {
        CommonTariffData data = new CommonTariffData();
        data.minPriceIncludesWaitMinutes = 3;
        data.pricePerWaitMinute = 2;
        data.carExtras = asList(extra(4, 10, 5), extra(5, 100, 0));
        data.driverExtras = asList(extra(4, 1000, 0));
        Tariff t = Tariff.createTariff(data);
        Order o = new Order();
        o.arrivedDate = new Date(0);
        o.onRouteDate = new Date(630000);
        o.discountSum = 10;
        o.discountPercent = 5;
        o.save();
        // Only car extra 4 is attached; the driver extra that shares id 4 and car extra 5 are not.
        new OrderExtra(o, OrderExtra.Kind.CAR, 4).save();
        // Wait trace: 630000 ms is 10.5 minutes from arrival to departure. Less the 3 minutes
        // included in the minimum price that gives 7, and 7 minutes at 2 per minute gives 14.
        assertEquals(7, OrderHelper.getWaitTime(o, t));
        assertEquals(14, OrderHelper.getWaitPrice(o, t), 0);
        // Extras trace: car extra 4 costs 10 plus 5% of the 200 base, 10 + 10 = 20. The discount
        // is likewise 10 plus 5% of 200.
        assertEquals(20, OrderHelper.getExtrasPrice(o, t, 200), 1e-6);
        assertEquals(20, OrderHelper.getDiscountAmount(o, 200), 1e-9);
        o.onRouteDate = new Date(60000);
        // One minute of waiting is under the 3 included, so the result is 0, not negative; an
        // order without dates also gives 0.
        assertEquals(0, OrderHelper.getWaitTime(o, t));
        assertEquals(0, OrderHelper.getWaitTime(new Order(), t));

        app.getPreferences().setRoundPrice(5);
        app.getPreferences().setRoundPriceUp(true);
        // Rounding up to a step of 5 takes 100.2 to 105 but leaves an exact multiple such as 100
        // alone.
        assertEquals(105, OrderHelper.roundPrice(app, 100.2), 0);
        assertEquals(100, OrderHelper.roundPrice(app, 100), 0);
        app.getPreferences().setRoundPrice(0.1f);
        // 0.1 + 0.2 is slightly above 0.3 in binary floating point, yet the result must be exactly
        // 0.3 rather than the next step up.
        assertEquals(0.3, OrderHelper.roundPrice(app, 0.1 + 0.2), 0);
        app.getPreferences().setRoundPrice(5);
        app.getPreferences().setRoundPriceUp(false);
        assertEquals(100, OrderHelper.roundPrice(app, 102.4), 0);
        // A step of 0 leaves the price unchanged.
        app.getPreferences().setRoundPrice(0);
        assertEquals(101.3, OrderHelper.roundPrice(app, 101.3), 0);
    }
}
