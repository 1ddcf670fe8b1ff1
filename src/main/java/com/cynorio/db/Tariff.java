package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffData;
import com.cynorio.socket.data.TariffExtraData;
import com.cynorio.socket.data.TariffZoneData;

import java.util.List;

/**
 * A taximeter tariff. tariffId is the server id; external tariffs use fixed negative ids (UpUp
 * -100, RBT -200, exchange -300). A config tariff applies to its order types (TariffOrderType),
 * car types, week days and time window; its zone prices are TariffZone rows and its extra prices
 * TariffExtra rows.
 */
@Table(name = "Tariffs")
public class Tariff extends Model {

    public enum Algorithm {
        /**
         * The codes are the server's numbers. The column stores the constant name, so renaming a
         * constant breaks saved rows.
         */
        TIME_AND_DISTANCE(0), TIME_OR_DISTANCE(1), DISTANCE_OR_MANUAL_TIME(2);

        private final int code;

        Algorithm(int code) {
            this.code = code;
        }

        /**
         * An unknown code gives TIME_AND_DISTANCE, so the taximeter always has a strategy.
         */
        public static Algorithm get(int code) {
            for (Algorithm algorithm : values()) {
                if (algorithm.code == code) {
                    return algorithm;
                }
            }
            return TIME_AND_DISTANCE;
        }
    }

    /**
     * isMinPriceOperationOr treats any value other than 2 as AND.
     */
    public static final int MIN_PRICE_OPERATION_AND = 1;
    public static final int MIN_PRICE_OPERATION_OR = 2;

    @Column(name = "TariffId")
    public int tariffId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Algorithm")
    public Algorithm algorithm;

    /**
     * A personal tariff wins over a common one that fits the same order.
     */
    @Column(name = "Personal")
    public boolean personal;

    @Column(name = "MinPrice")
    public double minPrice;

    @Column(name = "MinPriceIncludesKms")
    public float minPriceIncludesKms;

    @Column(name = "MinPriceIncludesMinutes")
    public float minPriceIncludesMinutes;

    @Column(name = "MinPriceIncludesWaitMinutes")
    public float minPriceIncludesWaitMinutes;

    /**
     * 1 (AND): the min price covers the included kilometres and minutes together; 2 (OR): either.
     */
    @Column(name = "MinPriceOperation")
    public int minPriceOperation;

    @Column(name = "PricePerKm")
    public float pricePerKm;

    @Column(name = "PricePerMinute")
    public float pricePerMinute;

    @Column(name = "PricePerWaitMinute")
    public float pricePerWaitMinute;

    @Column(name = "IdleSpeed")
    public int idleSpeed;

    @Column(name = "IdleDelay")
    public double idleDelay;

    /**
     * Minutes from midnight; equal values mean the whole day, start > end wraps past midnight.
     */
    @Column(name = "StartTimeStamp")
    public int startTimeStamp;

    @Column(name = "EndTimeStamp")
    public int endTimeStamp;

    /**
     * Week days and server car type ids as ",1,2,"; empty means any.
     */
    @Column(name = "Days")
    private String days;

    @Column(name = "AutoTypes")
    private String autoTypes;

    public boolean isMinPriceOperationOr() {
        return minPriceOperation == MIN_PRICE_OPERATION_OR;
    }

    /**
     * Saves the tariff with its zone and extra prices. A zone the config does not know is added.
     */
    public static Tariff createTariff(TariffData data) {
        // The tariff is saved first because the zone and extra rows point at its row id.
        Tariff tariff = new Tariff();
        tariff.tariffId = data.getTariffId();
        tariff.name = data.getName();
        // A missing algorithm falls back the same way an unknown code does in Algorithm.get.
        tariff.algorithm = data.getAlgorithm() != null ? data.getAlgorithm() : Algorithm.TIME_AND_DISTANCE;
        // A null flag counts as common, not personal.
        tariff.personal = Boolean.TRUE.equals(data.getPersonal());
        tariff.minPrice = data.getMinPrice();
        tariff.minPriceIncludesKms = data.getMinPriceIncludesKms();
        tariff.minPriceIncludesMinutes = data.getMinPriceIncludesMinutes();
        tariff.minPriceIncludesWaitMinutes = data.getMinPriceIncludesWaitMinutes();
        tariff.minPriceOperation = data.getMinPriceOperation();
        tariff.pricePerKm = data.getPricePerKm();
        tariff.pricePerMinute = data.getPricePerMinute();
        tariff.pricePerWaitMinute = data.getPricePerWaitMinute();
        tariff.idleSpeed = data.getIdleSpeed();
        tariff.idleDelay = data.getIdleDelay();
        tariff.startTimeStamp = data.getStartTimeStamp();
        tariff.endTimeStamp = data.getEndTimeStamp();
        tariff.days = join(data.getDays());
        tariff.autoTypes = join(data.getAutoTypes());
        tariff.save(false);

        if (data.getZones() != null) {
            for (TariffZoneData zoneData : data.getZones()) {
                // A zone the config lacks gets a bare row holding only its id, so the TariffZone
                // can still point at it.
                Zone zone = Zone.getByZoneId(zoneData.zoneId);
                if (zone == null) {
                    zone = new Zone();
                    zone.zoneId = zoneData.zoneId;
                    zone.save(false);
                }
                new TariffZone(tariff, zone, zoneData).save(false);
            }
        }
        saveExtras(tariff, OrderExtra.Kind.CAR, data.getCarExtras());
        saveExtras(tariff, OrderExtra.Kind.DRIVER, data.getDriverExtras());
        // One notification, sent after the tariff, zones and extras are all saved.
        notifyChanged(Tariff.class);
        return tariff;
    }

    private static void saveExtras(Tariff tariff, OrderExtra.Kind kind, List<TariffExtraData> extras) {
        if (extras != null) {
            for (TariffExtraData extra : extras) {
                new TariffExtra(tariff, kind, extra).save(false);
            }
        }
    }

    public static void deleteAll() {
        new Delete().from(Tariff.class).execute();
    }

    /**
     * Orders.Tariff cascades, so the orders with this tariff are detached first: replacing an
     * external tariff must not delete its order.
     */
    public static void deleteById(int tariffId) {
        List<Order> orders = new Select("Orders.*").from(Order.class)
                .innerJoin(Tariff.class).on("Orders.Tariff = Tariffs.Id")
                .where("Tariffs.TariffId = ?", tariffId)
                .execute();
        for (Order order : orders) {
            order.tariff = null;
            order.save(false);
        }
        // Deletes every row with this server id, so duplicates go together.
        new Delete().from(Tariff.class).where("TariffId = ?", tariffId).execute();
    }

    /**
     * Takes the server id; null once the tariff is gone.
     */
    public static Tariff getTariff(int tariffId) {
        return new Select().from(Tariff.class).where("TariffId = ?", tariffId).executeSingle();
    }

    /**
     * The tariff for an order type and car type (local row ids) on a week day (numbered as
     * TimeUtils.getWeekDay, as the server numbers the tariff days) at a time of day; personal
     * tariffs first. Null when none fits.
     */
    public static Tariff getTariff(long orderTypeId, long carTypeId, int weekDay, int minutesFromMidnight) {
        // autoTypes holds server car type ids, so the row id is mapped first. An unknown row gives
        // null, which matches only tariffs with no car type list.
        CarType carType = load(CarType.class, carTypeId);
        List<Tariff> tariffs = new Select("Tariffs.*").from(Tariff.class)
                .innerJoin(TariffOrderType.class).on("Tariffs.Id = TariffsOrderTypes.Tariff")
                .where("TariffsOrderTypes.OrderType = ?", orderTypeId)
                .orderBy("Tariffs.Personal DESC")
                .execute();
        for (Tariff tariff : tariffs) {
            if (contains(tariff.autoTypes, carType != null ? carType.carTypeId : null)
                    && contains(tariff.days, weekDay)
                    && tariff.isActiveAt(minutesFromMidnight)) {
                return tariff;
            }
        }
        return null;
    }

    /**
     * The end is exclusive: 480 to 1020 covers 08:00 up to 16:59.
     */
    private boolean isActiveAt(int minutes) {
        if (startTimeStamp == endTimeStamp) {
            return true;
        }
        if (startTimeStamp < endTimeStamp) {
            return minutes >= startTimeStamp && minutes < endTimeStamp;
        }
        // Wrapping window, e.g. 1320 to 360: 1410 (23:30) and 120 (02:00) fit, 720 (12:00) does
        // not.
        return minutes >= startTimeStamp || minutes < endTimeStamp;
    }

    private static String join(List<Integer> values) {
        // Example: [1, 3] gives ",1,3,". Null or empty gives ",", which contains() treats as no
        // limit.
        StringBuilder sb = new StringBuilder(",");
        if (values != null) {
            for (Integer value : values) {
                sb.append(value).append(',');
            }
        }
        return sb.toString();
    }

    private static boolean contains(String list, Integer value) {
        // Null or "," means no limit; otherwise a null value never matches.
        return list == null || list.length() <= 1 || (value != null && list.contains("," + value + ","));
    }
}
