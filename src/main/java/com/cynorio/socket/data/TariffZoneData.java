/*
 * Msgpack message of one zone's prices; every field after the zone id is optional, so a shorter
 * array leaves those prices at 0.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Prices of a tariff inside one zone.
 */
@Message
public class TariffZoneData {
    @Index(0)
    public int zoneId;

    @Index(1)
    @Optional
    public float pricePerKm;

    @Index(2)
    @Optional
    public float pricePerMinute;

    @Index(3)
    @Optional
    public float charge;

    @Index(4)
    @Optional
    public float startCharge;

    @Index(5)
    @Optional
    public float endCharge;
}
