/*
 * Adapts a tariff keyed by orderId to both TariffData and ExternalTariffData. Only orderId at
 * index 0 is required. Every other index is optional, so a message holding just the order id
 * unpacks, with the remaining fields left at zero or null. For what the message lacks, the getters
 * supply constants: tariff id -300, non-personal, zero timestamps, and a new empty list for days,
 * car types, extras and zones. getAlgorithm maps calcAlgo through Tariff.Algorithm.get.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Tariff;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ExchangerTariffData implements TariffData, ExternalTariffData {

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
    public float middleAddressCharge;

    @Index(10)
    @Optional
    public int idleSpeed;

    /**
     * Packed as an int and widened to double by getIdleDelay, so this message can only carry
     * whole-number delays.
     */
    @Index(11)
    @Optional
    public int idleDelay;

    @Index(12)
    @Optional
    public int calcAlgo;
    @Index(13)
    @Optional
    public int minPriceOperation;

    @Index(14)
    @Optional
    public int calculationMethod;

    /**
     * A constant, not read from the data, so every instance reports -300, while RbtTariffData
     * reports -200.
     */
    @Override
    public int getTariffId() {
        return -300;
    }

    /**
     * getName and getTariffName both return tariffName, which is null when the sender omitted
     * index 1.
     */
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

    /**
     * Each call builds a new empty ArrayList, so a caller can add to it without affecting later
     * calls or this object; the same holds for the other list getters here.
     */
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

    @Override
    public List<TariffZoneData> getZones() {
        return new ArrayList<>();
    }

    /**
     * Unlike RbtTariffData, which returns constants, minPriceOperation and idleDelay come from the
     * packed data.
     */
    @Override
    public int getMinPriceOperation() {
        return minPriceOperation;
    }

    @Override
    public double getIdleDelay() {
        return idleDelay;
    }

    /**
     * calcAlgo defaults to 0 when absent, and that 0 is what Tariff.Algorithm.get then resolves.
     */
    @Override
    public Tariff.Algorithm getAlgorithm() {
        return Tariff.Algorithm.get(calcAlgo);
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
