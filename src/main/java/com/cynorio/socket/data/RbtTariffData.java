/*
 * Adapts a tariff keyed by orderId to TariffData and ExternalTariffData. orderId is required and
 * all other indices are optional. For what the message lacks, the getters supply constants: tariff
 * id -200, non-personal, zero timestamps and idle delay, MIN_PRICE_OPERATION_AND,
 * TIME_OR_DISTANCE, and new empty lists. getZones is the only computed result, turning the three
 * country-side fields into at most one zone.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class RbtTariffData implements TariffData, ExternalTariffData {
    @Index(0)
    public int orderId;

    @Index(1)
    @Optional
    public String tariffName;

    @Index(2)
    @Optional
    public double minPrice;
    @Index(3)
    @Optional
    public float minPriceIncludesKms;
    @Index(4)
    @Optional
    public float minPriceIncludesMinutes;
    @Index(5)
    @Optional
    public float minPriceIncludesWaitMinutes;

    @Index(6)
    @Optional
    public float pricePerKm;
    @Index(7)
    @Optional
    public float pricePerMinute;
    @Index(8)
    @Optional
    public float pricePerWaitMinute;

    @Index(9)
    @Optional
    public int idleSpeed;

    @Index(10)
    @Optional
    public float countrySidePricePerKm;

    /**
     * Defaults to 0 when absent, and getZones treats any value that is not positive as no zone.
     */
    @Index(11)
    @Optional
    public int countrySideZone;

    @Index(12)
    @Optional
    public float countrySideStartCharge;

    /**
     * A constant, not unpacked, so every instance reports -200, distinct from the -300 of
     * ExchangerTariffData.
     */
    @Override
    public int getTariffId() {
        return -200;
    }

    @Override
    public String getName() {
        return tariffName;
    }

    @Override
    public Boolean getPersonal() {
        return false;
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
        return new ArrayList<>();
    }

    @Override
    public int getStartTimeStamp() {
        return 0;
    }

    @Override
    public int getEndTimeStamp() {
        return 0;
    }

    @Override
    public List<Integer> getAutoTypes() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return new ArrayList<>();
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return new ArrayList<>();
    }

    /**
     * Builds a new list on each call and adds one TariffZoneData only when countrySideZone is
     * positive, copying the zone id, per-km price and start charge into it. Example: zone 3, price
     * 12.5 and start charge 40 give a one-element list with those values, while zone 0 gives an
     * empty list even if prices were sent.
     */
    @Override
    public List<TariffZoneData> getZones() {
        List<TariffZoneData> zoneDatas = new ArrayList<>();
        if(countrySideZone > 0) {
            TariffZoneData zoneData = new TariffZoneData();
            zoneData.pricePerKm = countrySidePricePerKm;
            zoneData.startCharge = countrySideStartCharge;
            zoneData.zoneId = countrySideZone;
            zoneDatas.add(zoneData);
        }
        return zoneDatas;
    }

    /**
     * Fixed here rather than unpacked, unlike ExchangerTariffData, which reads minPriceOperation
     * from its message.
     */
    @Override
    public int getMinPriceOperation() {
        return Tariff.MIN_PRICE_OPERATION_AND;
    }

    @Override
    public double getIdleDelay() {
        return 0;
    }

    /**
     * Always TIME_OR_DISTANCE, since no packed field selects another algorithm.
     */
    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.TIME_OR_DISTANCE;
    }

    @Override
    public String getTariffName() {
        return tariffName;
    }

    @Override
    public int getOrderId() {
        return orderId;
    }
}
