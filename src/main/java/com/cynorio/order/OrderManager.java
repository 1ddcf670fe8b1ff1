package com.cynorio.order;

import com.activeandroid.query.Delete;
import com.cynorio.App;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.db.OrderExtra;
import com.cynorio.db.OrderPaymentType;
import com.cynorio.db.OrderType;
import com.cynorio.db.Parking;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.AddressData;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.OrderData;
import com.cynorio.socket.data.OrderDetailsData;

import java.util.Date;
import java.util.List;

/**
 * Stores orders from the server and moves them through their states. Saving an order whose
 * OrderId is stored already replaces that row (and its addresses, extras and payment types).
 */
public class OrderManager {

    /**
     * State codes the server sends to updateStatus and in CurrentOrderData. setState leaves the
     * order as it is for any other value.
     */
    public static final byte STATE_PERFORMING = 2;
    public static final byte STATE_ARRIVED = 3;
    public static final byte STATE_ON_ROUTE = 4;
    public static final byte STATE_DONE = 5;

    public static Order createOrder(App app, OrderData data, Order.Kind kind) {
        return createOrder(app, data, kind, true);
    }

    public static Order createOrder(App app, OrderData data, Order.Kind kind, boolean notify) {
        return createOrder(app, data, Order.Status.NEW, kind, notify);
    }

    /**
     * Saves the order with its pickup address (FROM row), extras and payment types. With notify
     * false the caller raises Order.notifyChanged itself.
     */
    public static Order createOrder(App app, OrderData data, Order.Status status, Order.Kind kind, boolean notify) {
        return saveOrder(new Order(data), data, status, kind, notify);
    }

    /**
     * Saves a stored order again with the new data in its own row, so that its local id, which
     * open screens load it by, stays. Its addresses, extras and payment types are replaced. The
     * caller raises Order.notifyChanged.
     */
    public static Order updateOrder(Order order, OrderData data, Order.Status status, Order.Kind kind) {
        order.setData(data);
        // The old child rows go first; otherwise the rows saveOrder writes would stand beside
        // them.
        new Delete().from(Address.class).where("OrderId = ?", order.getId()).execute();
        new Delete().from(OrderExtra.class).where("OrderId = ?", order.getId()).execute();
        new Delete().from(OrderPaymentType.class).where("OrderId = ?", order.getId()).execute();
        return saveOrder(order, data, status, kind, false);
    }

    private static Order saveOrder(Order order, OrderData data, Order.Status status, Order.Kind kind, boolean notify) {
        // After any save the note is never null.
        if (order.note == null) {
            order.note = "";
        }
        order.type = OrderType.getOrderType(data.getOrderType());
        order.status = status;
        order.kind = kind;
        order.date = data.getDate();
        // The row is saved before the address, extras and payment types are built, since they
        // refer to the order. notifyChanged is raised at most once, after all of them.
        order.save(false);
        new Address(order, Address.Type.FROM, order.address, order.lat, order.lng).save(false);
        saveExtras(order, data.getCarExtras(), data.getDriverExtras());
        savePaymentTypes(order, data.getPaymentTypes());
        if (notify) {
            Order.notifyChanged(Order.class);
        }
        return order;
    }

    /**
     * Stores the order the server reports as current and makes it the current one. The state dates
     * and the tariff of an earlier copy of the order are kept.
     */
    public static Order createCurrentOrder(App app, CurrentOrderData data) {
        // The server names the one current order; other local ones are stale.
        List<Order> currentOrders = Order.getCurrentOrderQuery().execute();
        for (Order current : currentOrders) {
            if (current.orderId != data.order.getOrderId()) {
                current.delete(false);
            }
        }
        Order previous = Order.getOrderById(data.order.getOrderId());
        // The new row replaces the previous one, whose transfer goes with it, so it is kept here.
        Transfer transfer = previous != null ? Transfer.getByOrder(previous) : null;
        Order order = createOrder(app, data.order, Order.Status.PERFORMING, Order.Kind.RESERVED, false);
        // These are copied before setState, which only fills empty dates. This way the first
        // performing, arrival and on-route times survive a repeated current-order packet.
        if (previous != null) {
            order.startPerformingDate = previous.startPerformingDate;
            order.arrivedDate = previous.arrivedDate;
            order.onRouteDate = previous.onRouteDate;
            order.tariff = previous.tariff;
        }
        setState(order, data.state);
        if (data.details != null) {
            setDetails(order, data.details);
        }
        // This second save stores the copied dates, the state and the details.
        order.save();
        if (transfer != null) {
            transfer.order = order;
            transfer.save();
        }
        // The current order is kept by its local id, which the new row changed.
        app.getPreferences().setCurrentOrderId(order.getId());
        return order;
    }

    /**
     * Applies a state from the server (2 performing, 3 arrived, 4 on route, 5 done) to the stored
     * order; null when the order is unknown. Performing makes the order current, done ends it.
     */
    public static Order updateStatus(App app, int orderId, byte state) {
        Order order = Order.getOrderById(orderId);
        if (order == null) {
            return null;
        }
        // The state is saved before the current order changes, so a done order is already DONE
        // when the taximeter resets.
        setState(order, state);
        order.save();
        if (state == STATE_PERFORMING) {
            app.getPreferences().setCurrentOrderId(order.getId());
        } else if (state == STATE_DONE) {
            endIfCurrent(app, order);
        }
        return order;
    }

    /**
     * Marks the stored order canceled; null when the order is unknown. A canceled current order
     * ends as a done one does.
     */
    public static Order cancelOrder(App app, int orderId) {
        Order order = Order.getOrderById(orderId);
        if (order != null) {
            order.status = Order.Status.CANCELED;
            order.save();
            endIfCurrent(app, order);
        }
        return order;
    }

    private static void endIfCurrent(App app, Order order) {
        if (order.getId() == app.getPreferences().getCurrentOrderId()) {
            // -1 means that no order is current.
            app.getPreferences().setCurrentOrderId(-1);
            app.getTaximeter().stopAndReset();
        }
    }

    /**
     * Each date is set only the first time its state comes. Wait time therefore counts from the
     * first arrival.
     */
    private static void setState(Order order, byte state) {
        Date now = new Date();
        switch (state) {
            case STATE_PERFORMING:
                order.status = Order.Status.PERFORMING;
                if (order.startPerformingDate == null) {
                    order.startPerformingDate = now;
                }
                break;
            case STATE_ARRIVED:
                order.status = Order.Status.ARRIVED;
                if (order.arrivedDate == null) {
                    order.arrivedDate = now;
                }
                break;
            case STATE_ON_ROUTE:
                order.status = Order.Status.ON_ROUTE;
                if (order.onRouteDate == null) {
                    order.onRouteDate = now;
                }
                break;
            case STATE_DONE:
                order.status = Order.Status.DONE;
                break;
        }
    }

    /**
     * An accepted order leaves the broadcast list and becomes one of the driver's reserved
     * orders. The caller saves it.
     */
    public static void updateOrderStatusAndKind(App app, Order order) {
        // Nothing is saved here.
        order.status = Order.Status.ACCEPTED;
        order.kind = Order.Kind.RESERVED;
    }

    /**
     * Copies the details onto the order and replaces its addresses (and its extras and payment
     * types when the details carry them). The order must be saved; the caller saves it again.
     */
    public static void setDetails(Order order, OrderDetailsData details) {
        order.client = details.client;
        order.phoneNumber = details.phoneNumber;
        order.discountSum = details.discountSum;
        order.discountPercent = details.discountPercent;
        if (details.clientBonusBalance != null) {
            order.clientBonusBalance = details.clientBonusBalance;
        }
        order.transfer = details.transfer;
        // An unknown or NONE source keeps the one the order has.
        Order.Source source = Order.Source.get(details.source);
        if (source != null && source != Order.Source.NONE) {
            order.source = source;
        }
        // -1 in the details keeps the current tariff.
        if (details.tariff != -1) {
            order.tariff = Tariff.getTariff(details.tariff);
        }
        if (details.orderType != null) {
            OrderType type = OrderType.getOrderType(details.orderType);
            if (type != null) {
                order.type = type;
            }
        }
        if (details.distance != null) {
            order.distance = details.distance;
        }
        order.price = details.price;
        if (details.note != null) {
            order.note = details.note;
        }
        if (details.getDate() != null) {
            order.date = details.getDate();
        }
        order.address = details.addressFrom;
        order.lat = details.latFrom;
        order.lng = details.lngFrom;
        order.parking = Parking.getByParkingId(details.parkingFrom);

        // The addresses are always replaced. The destination address ends as the last TO in the
        // list.
        new Delete().from(Address.class).where("OrderId = ?", order.getId()).execute();
        new Address(order, Address.Type.FROM, details.addressFrom, details.latFrom, details.lngFrom).save(false);
        if (details.destinationAddresses != null) {
            for (AddressData data : details.destinationAddresses) {
                new Address(order, Address.Type.TO, data.address, data.lat, data.lng).save(false);
                order.destinationAddress = data.address;
            }
        }
        // Extras are replaced only when the details carry at least one list. An empty list clears
        // them.
        if (details.carExtras != null || details.driverExtras != null) {
            new Delete().from(OrderExtra.class).where("OrderId = ?", order.getId()).execute();
            saveExtras(order, details.carExtras, details.driverExtras);
        }
        if (details.paymentTypes != null) {
            new Delete().from(OrderPaymentType.class).where("OrderId = ?", order.getId()).execute();
            savePaymentTypes(order, details.paymentTypes);
        }
    }

    private static void saveExtras(Order order, List<Integer> carExtras, List<Integer> driverExtras) {
        if (carExtras != null) {
            for (Integer id : carExtras) {
                new OrderExtra(order, OrderExtra.Kind.CAR, id).save(false);
            }
        }
        if (driverExtras != null) {
            for (Integer id : driverExtras) {
                new OrderExtra(order, OrderExtra.Kind.DRIVER, id).save(false);
            }
        }
    }

    private static void savePaymentTypes(Order order, List<Integer> paymentTypes) {
        if (paymentTypes != null) {
            for (Integer id : paymentTypes) {
                // Payment type ids with no stored PaymentType are skipped.
                PaymentType paymentType = PaymentType.getPaymentType(id);
                if (paymentType != null) {
                    new OrderPaymentType(order, paymentType).save(false);
                }
            }
        }
    }
}
