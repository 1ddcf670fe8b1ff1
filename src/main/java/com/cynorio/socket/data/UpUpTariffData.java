/*
 * Carries tariff terms sent for one order by the UpUp source. It serves them both as TariffData,
 * for building a Tariff, and as ExternalTariffData, which ties them to the order by orderId. Every
 * field after orderId is marked @Optional, so a shorter packet still decodes and the missing
 * fields keep their zero or null defaults. Terms the packet lacks get fixed answers: no days, auto
 * types or extras, a zero time window and idle delay, the AND minimum-price operation and the
 * TIME_OR_DISTANCE algorithm.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class UpUpTariffData implements TariffData, ExternalTariffData {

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

    @Index(11)
    @Optional
    public int countrySideZone;

    @Override
    public int getTariffId() {
        // Every instance reports the same fixed id, -100, whatever order it belongs to;
        // ExternalTariffHandler deletes by this id before creating a tariff from the data.
        return -100;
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
        return new ArrayList<Integer>();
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
        return new ArrayList<Integer>();
    }

    @Override
    public List<TariffExtraData> getDriverExtras() {
        return new ArrayList<TariffExtraData>();
    }

    @Override
    public List<TariffExtraData> getCarExtras() {
        return new ArrayList<TariffExtraData>();
    }

    @Override
    public List<TariffZoneData> getZones() {
        // Builds at most one zone. A countrySideZone of 3 with countrySidePricePerKm 12.5 gives
        // one zone with zoneId 3 and pricePerKm 12.5; a zone of zero, a negative zone or an absent
        // zone yields an empty list.
        List<TariffZoneData> zoneDatas = new ArrayList<TariffZoneData>();
        if (countrySideZone > 0) {
            TariffZoneData zoneData = new TariffZoneData();
            zoneData.pricePerKm = countrySidePricePerKm;
            zoneData.zoneId = countrySideZone;
            zoneDatas.add(zoneData);
        }
        return zoneDatas;
    }

    @Override
    public int getMinPriceOperation() {
        return Tariff.MIN_PRICE_OPERATION_AND;
    }

    @Override
    public double getIdleDelay() {
        return 0;
    }

    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.TIME_OR_DISTANCE;
    }

    @Override
    public String getTariffName() {
        // Same value as getName; ExternalTariffHandler ignores the packet when this is null or
        // empty.
        return tariffName;
    }

    @Override
    public int getOrderId() {
        return orderId;
    }
}
