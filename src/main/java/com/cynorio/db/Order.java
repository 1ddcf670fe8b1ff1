/*
 * Persists taxi orders in the "Orders" table through ActiveAndroid, built from socket OrderData
 * either by the constructor or by setData on an already loaded row. Static queries pick orders by
 * kind and status: broadcast orders per tab through joins on OrderType and OrderTab, reserved
 * orders that are accepted, and the current order in PERFORMING, ON_ROUTE or ARRIVED. Addresses
 * and payment types live in separate tables keyed by this order's local row id, while orderId is
 * the server id that uniqueness and equality rest on. The transient lists are kept only in memory,
 * and getExtras needs both extras lists set to non-null values first.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.Constants;
import com.cynorio.R;
import com.cynorio.socket.data.OrderData;
import com.cynorio.taximeter.TaximeterCalcMethod;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Table(name = "Orders")
public class Order extends Model {

    public enum Kind {
        NONE, BROADCAST, RESERVED
    }

    public enum Status {
        NEW, ACCEPTED, PERFORMING, ON_ROUTE, ARRIVED, DONE, CANCELED, AUTO_ACCEPTING
    }

    public enum Source {
        NONE(0, R.string.empty),
        OWN(1, R.string.empty),
        RBT(2, R.string.rbt),
        UPUP(3, R.string.upup),
        YANDEX(4, R.string.yandex_taxi),
        UBER(5, R.string.uber),
        GETT(6, R.string.gett),
        TAXIK(7, R.string.taxiK),
        SEDI(8, R.string.sedi),
        EXCHANGE(9, R.string.exchange);

        private final int id;
        private final int stringRes;
        /**
         * Filled by the static block below from each constant's id, so get can resolve a stored
         * numeric id in one map lookup.
         */
        private static final Map<Integer, Source> lookup = new HashMap<>();

        Source(int id, int stringRes) {
            this.id = id;
            this.stringRes = stringRes;
        }

        static {
            for (Source s : Source.values()) {
                lookup.put(s.id, s);
            }
        }

        /**
         * Returns null for an id with no constant, for example 10, so callers must handle a
         * missing source.
         */
        public static Source get(int id) {
            return lookup.get(id);
        }

        public int getStringRes() {
            return stringRes;
        }
    }

    public static final int ORDER_ID_NONE = -1;

    /**
     * Saving a row whose OrderId already exists replaces the old row, so the same server order is
     * never stored twice.
     */
    @Column(name = "OrderId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int orderId;

    @Column(name = "Address")
    public String address;

    @Column(name = "DestinationAddress")
    public String destinationAddress;

    @Column(name = "Date")
    public Date date;

    @Column(name = "Type", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType type;

    @Column(name = "AutoType", onDelete = Column.ForeignKeyAction.CASCADE)
    public CarType carType;

    @Column(name = "Parking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking parking;

    @Column(name = "DestinationParking", onDelete = Column.ForeignKeyAction.CASCADE)
    public Parking destinationParking;

    @Column(name = "Price")
    public double price;

    @Column(name = "Lat")
    public double lat;

    @Column(name = "Lng")
    public double lng;

    /**
     * Starts empty, but setData overwrites it with whatever the incoming data holds.
     */
    @Column(name = "Note")
    public String note = "";

    @Column(name = "Kind")
    public Kind kind;

    @Column(name = "Acceptable")
    public boolean acceptable;

    /**
     * New orders start as NEW; setData never changes status, kind, type or the timestamp columns,
     * so a reloaded row keeps them.
     */
    @Column(name = "Status")
    public Status status = Status.NEW;

    @Column(name = "SellerName")
    public String sellerName;

    @Column(name = "Transfer")
    public boolean transfer;

    @Column(name = "Commission")
    public String commission;

    @Column(name = "TaximeterUseCase")
    public TaximeterCalcMethod taximeterCalcMethod;

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Source")
    public Source source;

    @Column(name = "PhoneNumber")
    public String phoneNumber;

    @Column(name = "Client")
    public String client;

    @Column(name = "ClientBonusBalance")
    public double clientBonusBalance;

    @Column(name = "DiscountSum")
    public double discountSum;

    @Column(name = "DiscountPercent")
    public double discountPercent;

    @Column(name = "Distance")
    public int distance;

    @Column(name = "ArrivedDate")
    public Date arrivedDate;

    @Column(name = "StartPerformingDate")
    public Date startPerformingDate;

    @Column(name = "OnRouteDate")
    public Date onRouteDate;

    /**
     * Not stored as a column; callers fill it after loading, and getExtras reads it without a null
     * check.
     */
    public transient List<CarExtra> carExtras;

    public transient List<DriverExtra> driverExtras;

    public transient List<PaymentType> paymentTypes;

    public transient List<Address> destinations;

    public Order() {
    }

    public Order(OrderData order) {
        setData(order);
    }

    /**
     * Copies the same fields onto a loaded order, which keeps its row and local id.
     */
    public void setData(OrderData order) {
        this.orderId = order.getOrderId();
        this.address = order.getAddress();
        this.destinationAddress = order.getDestinationAddress();
        // Car type and both parkings are found by server id among rows already stored, so those
        // tables need to be loaded before orders.
        this.carType = CarType.getById(order.getCarType());
        this.parking = Parking.getByParkingId(order.getParkingId());
        this.destinationParking = Parking.getByParkingId(order.getDestinationParkingId());
        this.price = order.getPrice();
        this.lat = order.getLat();
        this.lng = order.getLng();
        this.note = order.getNote();
        this.acceptable = order.isAcceptable();
        this.sellerName = order.getSellerName();
        this.source = order.getSource();
        this.distance = order.getDistance();
    }

    /**
     * Static form of the instance query below, taking the local row id explicitly and selecting
     * only Addresses columns.
     */
    public static From destinationsQuery(long id) {
        return new Select("Addresses.*").from(Address.class)
                .where("OrderId = ? and Type = ?", id, Address.Type.TO);
    }

    /**
     * Both coordinates must be non-zero, so an address with Lat 0 and Lng 71.5 is dropped just
     * like one with no position at all.
     */
    public static From addressesQuery(long id) {
        return new Select("Addresses.*").from(Address.class)
                .where("OrderId = ? and (Addresses.Lat != 0 and Addresses.Lng != 0)", id);
    }

    public boolean isReserved() {
        return kind == Kind.RESERVED;
    }

    /**
     * Equality and hash use only the server orderId, so two instances of the same order are equal
     * even if other fields or the local row id differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        return orderId == order.orderId;
    }

    @Override
    public int hashCode() {
        return orderId;
    }

    public List<Address> destinations() {
        return destinationsQuery().execute();
    }

    public From destinationsQuery() {
        return new Select().from(Address.class)
                .where("OrderId = ? and Type = ?", getId(), Address.Type.TO);
    }

    /**
     * Never returns null: when no FROM address is stored, a fresh unsaved Address is returned
     * instead.
     */
    public Address getAddress() {
        Address from = new Select().from(Address.class)
                .where("OrderId = ? and Type = ?", getId(), Address.Type.FROM)
                .executeSingle();

        if (from == null) {
            from = new Address();
        }

        return from;
    }

    /**
     * Joins car extras then driver extras with ", ", for example car [AC, Child seat] and driver
     * [Smoking] give "AC, Child seat, Smoking"; both empty give "".
     */
    public String getExtras() {
        StringBuilder sb = new StringBuilder();

        if (!carExtras.isEmpty() || !driverExtras.isEmpty()) {
            if (!carExtras.isEmpty()) {
                Iterator<CarExtra> iterator = carExtras.iterator();
                sb.append(iterator.next().name);
                while (iterator.hasNext()) {
                    sb.append(String.format(", %s", iterator.next().name));
                }
            }

            if (!driverExtras.isEmpty()) {
                Iterator<DriverExtra> iterator = driverExtras.iterator();
                // Only when no car extra was written does the first driver extra go in without a
                // leading separator; otherwise every driver extra gets ", " before it.
                if (carExtras.isEmpty()) {
                    sb.append(iterator.next().name);
                }

                while (iterator.hasNext()) {
                    sb.append(String.format(", %s", iterator.next().name));
                }
            }
        }

        return sb.toString();
    }

    public static Order getOrderById(int orderId) {
        return new Select().from(Order.class).where("OrderId = ?", orderId)
                .executeSingle();
    }

    /**
     * Deletes only rows still in NEW, so an order that was already accepted or started stays
     * stored even if the server withdraws it.
     */
    public static void deleteOrder(int orderId) {
        List<Order> orders = new Select().from(Order.class)
                .where("OrderId = ? and Status = ?", orderId, Status.NEW)
                .execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete();
            }
        }
    }

    public static Order getCurrentOrder() {
        return getCurrentOrderQuery().executeSingle();
    }

    /**
     * Orders by Date so that executeSingle yields the earliest of the in-progress orders when more
     * than one exists.
     */
    public static From getCurrentOrderQuery() {
        return new Select().from(Order.class)
                .where("Status = ? or Status = ? or Status = ?",
                        Status.PERFORMING, Status.ON_ROUTE, Status.ARRIVED)
                .orderBy("Date ASC");
    }

    /**
     * Falls back to the 15 in Constants when the order has no type linked.
     */
    public int getReminderTime() {
        return type != null ? type.orderReminderTime : Constants.DEFAULT_ORDER_REMINDER_TIME;
    }

    /**
     * Deletes only the earliest in-progress order; any later ones remain.
     */
    public static void deleteCurrentOrder() {
        Order order = getCurrentOrderQuery().executeSingle();

        if (order != null)
            order.delete();
    }

    /**
     * Removes every BROADCAST order whatever its status, passing false to each delete, then calls
     * notifyChanged for Order once after the loop, even when nothing matched.
     */
    public static void deleteBroadcastOrders() {
        List<Order> orders = getBroadcastOrdersQuery().execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete(false);
            }
        }

        notifyChanged(Order.class);
    }

    public static From getBroadcastOrdersQuery() {
        return new Select().from(Order.class).where("Kind = ?", Kind.BROADCAST)
                .orderBy("Date ASC");
    }

    /**
     * Unlike the broadcast cleanup, only RESERVED orders in ACCEPTED are removed; reserved orders
     * in other states stay.
     */
    public static void deleteReservedOrders() {
        List<Order> orders = getReservedOrdersQuery().execute();
        if (orders != null) {
            for (Order order : orders) {
                order.delete(false);
            }
        }

        notifyChanged(Order.class);
    }

    public static From getReservedOrdersQuery() {
        return new Select().from(Order.class).where("Kind = ? and Status = ?", Kind.RESERVED, Status.ACCEPTED)
                .orderBy("Date ASC");
    }

    /**
     * Runs one bulk SQL delete rather than deleting models one by one, then calls notifyChanged
     * for Order.
     */
    public static void deleteAll() {
        new Delete().from(Order.class).execute();

        notifyChanged(Order.class);
    }

    /**
     * Loads by local row id, not by the server orderId used in getOrderById.
     */
    public static Order get(long id) {
        return Order.load(Order.class, id);
    }

    /**
     * tabId is the server TabId; inner joins drop any broadcast order whose type or tab link is
     * missing.
     */
    public static From getOrdersByTabQuery(int tabId) {
        return new Select("Orders.*")
                .from(Order.class)
                .innerJoin(OrderType.class).on("Orders.Type = OrderTypes.Id")
                .innerJoin(OrderTab.class).on("OrderTypes.OrderTab = OrderTabs.Id")
                .where("Orders.Kind = ? and OrderTabs.TabId = ?", Kind.BROADCAST, tabId)
                .orderBy("Date ASC");
    }

    /**
     * Combines the reserved accepted orders with the in-progress ones in one list sorted by Date.
     */
    public static From getReservedAndCurrentOrdersQuery() {
        return new Select().from(Order.class).where("(Kind = ? and Status = ?) or Status = ? or Status = ? or Status = ?", Kind.RESERVED, Status.ACCEPTED, Status.PERFORMING, Status.ON_ROUTE, Status.ARRIVED)
                .orderBy("Date ASC");
    }

    public boolean isNewState() {
        return status == Status.NEW;
    }

    public boolean isOnRouteState() {
        return status == Status.ON_ROUTE;
    }
}
