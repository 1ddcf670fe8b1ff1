package com.cynorio.ui.loader;

import android.content.Context;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;

import java.util.List;

/**
 * Loads orders with their transient lists filled (extras, payment types, destinations), so the
 * screens can read them without null checks. Never delivers null, and reloads when orders change.
 */
public class OrdersLoader extends ModelLoader<Order>
{
    public OrdersLoader(Context context, From from)
    {
        super(context, from);
    }

    @Override
    public List<Order> loadInBackground()
    {
        // The base loader runs the query. The four lookups below then cost four more queries per
        // order, so n orders take 1 + 4n queries, all on the background thread.
        List<Order> orders = super.loadInBackground();

        for (Order order : orders)
        {
            // Each lookup is keyed by the stored row id of the order.
            long id = order.getId();
            order.carExtras = CarExtra.getByOrder(id);
            order.driverExtras = DriverExtra.getByOrder(id);
            order.paymentTypes = PaymentType.getByOrder(id);
            order.destinations = Order.destinationsQuery(id).execute();
        }

        return orders;
    }
}
