/*
 * Holds a tariff's pricing parameters as a MessagePack message of twenty-one positional fields.
 * None of the fields is optional, so a packed array must supply every index from 0 to 20. Each
 * TariffData getter returns its field unchanged except getAlgorithm, which maps the packed int
 * through Tariff.Algorithm.get on each call. The extras and zones lists are unpacked element by
 * element into TariffExtraData and TariffZoneData.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class CommonTariffData implements TariffData {
    @Index(0)
    public int tariffId;
    @Index(1)
    public String name;

    /**
     * A boxed Boolean that starts as null, and getPersonal returns it unchanged, so callers that
     * unbox it must handle null.
     */
    @Index(2)
    public Boolean personal;

    /**
     * minPrice is a double while the rates and included amounts below are float, so arithmetic
     * that mixes them widens the floats to double.
     */
    @Index(3)
    public double minPrice;
    @Index(4)
    public float minPriceIncludesKms;
    @Index(5)
    public float minPriceIncludesMinutes;
    @Index(6)
    public float minPriceIncludesWaitMinutes;

    @Index(7)
    public float pricePerKm;
    @Index(8)
    public float pricePerMinute;
    @Index(9)
    public float pricePerWaitMinute;

    @Index(10)
    public int idleSpeed;

    /**
     * The getters hand out these same list instances, so a caller that changes a returned list
     * also changes this object.
     */
    @Index(11)
    public List<Integer> days;
    @Index(12)
    public int startTimeStamp;

    @Index(13)
    public int endTimeStamp;

    @Index(14)
    public List<Integer> autoTypes;

    @Index(15)
    public List<TariffExtraData> driverExtras;
    @Index(16)
    public List<TariffExtraData> carExtras;

    @Index(17)
    public List<TariffZoneData> zones;

    @Index(18)
    public int minPriceOperation;

    /**
     * idleDelay is a double here while ExchangerTariffData packs it as an int; both reach callers
     * as the double that getIdleDelay declares.
     */
    @Index(19)
    public double idleDelay;

    @Index(20)
    public int algorithm;

    @Override
    public int getTariffId() {
        return tariffId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Boolean getPersonal() {
        return personal;
    }

    @Override
    public double getMinPrice() {
        return minPrice;
    }

    @Override
    public float getMinPriceIncludesKms() {
        return minPriceIncludesKms;
    }

    @Override
    public float getMinPriceIncludesMinutes() {
        return minPriceIncludesMinutes;
    }

    @Override
    public float getMinPriceIncludesWaitMinutes() {
        return minPriceIncludesWaitMinutes;
    }

    @Override
    public float getPricePerKm() {
        return pricePerKm;
    }

    @Override
    public float getPricePerMinute() {
        return pricePerMinute;
    }

    @Override
    public float getPricePerWaitMinute() {
        return pricePerWaitMinute;
    }

    @Override
    public int getIdleSpeed() {
        return idleSpeed;
    }

    @Override
    public List<Integer> getDays() {
        return days;
    }

    @Override
    public int getStartTimeStamp() {
        return startTimeStamp;
    }

    @Override
    public int getEndTimeStamp() {
        return endTimeStamp;
    }

    @Override
    public List<Integer> getAutoTypes() {
        return autoTypes;
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return driverExtras;
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return carExtras;
    }

    @Override
    public List<TariffZoneData> getZones() {
        return zones;
    }

    @Override
    public int getMinPriceOperation() {
        return minPriceOperation;
    }

    @Override
    public double getIdleDelay() {
        return idleDelay;
    }

    /**
     * The int is resolved again on every call. What comes back for a number that the enum does not
     * know depends on Tariff.Algorithm.get.
     */
    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.get(algorithm);
    }
}
