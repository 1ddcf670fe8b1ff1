package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TariffZoneData;

/**
 * Prices of a tariff inside a zone. They replace the tariff's prices while the car is in the
 * zone; the charges are added once per statement (charge), at the start or at the end.
 */
@Table(name = "TariffZones")
public class TariffZone extends Model {

    /**
     * Both references cascade, so deleting the tariff or the zone drops these prices.
     */
    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Zone", onDelete = Column.ForeignKeyAction.CASCADE)
    public Zone zone;

    @Column(name = "PricePerKm")
    public float pricePerKm;

    @Column(name = "PricePerMinute")
    public float pricePerMinute;

    @Column(name = "Charge")
    public float charge;

    @Column(name = "StartCharge")
    public float startCharge;

    @Column(name = "EndCharge")
    public float endCharge;

    public TariffZone() {
    }

    /**
     * data must not be null; all five prices are copied unchanged.
     */
    public TariffZone(Tariff tariff, Zone zone, TariffZoneData data) {
        this.tariff = tariff;
        this.zone = zone;
        this.pricePerKm = data.pricePerKm;
        this.pricePerMinute = data.pricePerMinute;
        this.charge = data.charge;
        this.startCharge = data.startCharge;
        this.endCharge = data.endCharge;
    }

    /**
     * Takes server ids and returns null when the tariff has no prices for the zone.
     */
    public static TariffZone getTariffZone(int tariffId, int zoneId) {
        // The joins use local row ids, while the filter uses the server ids TariffId and ZoneId.
        // If several rows match, only one is returned.
        return new Select("TariffZones.*").from(TariffZone.class)
                .innerJoin(Tariff.class).on("TariffZones.Tariff = Tariffs.Id")
                .innerJoin(Zone.class).on("TariffZones.Zone = Zones.Id")
                .where("Tariffs.TariffId = ? and Zones.ZoneId = ?", tariffId, zoneId)
                .executeSingle();
    }
}
