package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.cynorio.socket.data.TariffExtraData;

/**
 * Price of a car or driver extra (server id) under a tariff: price plus percent of the trip price.
 */
@Table(name = "TariffExtras")
public class TariffExtra extends Model {

    /**
     * Deleting the tariff deletes its extra prices too, so they need no separate cleanup.
     */
    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "Kind")
    public OrderExtra.Kind kind;

    @Column(name = "ExtraId")
    public int extraId;

    @Column(name = "Price")
    public float price;

    @Column(name = "Percent")
    public float percent;

    public TariffExtra() {
    }

    /**
     * data must not be null; its extra id, price and percent are copied as they stand.
     */
    public TariffExtra(Tariff tariff, OrderExtra.Kind kind, TariffExtraData data) {
        this.tariff = tariff;
        this.kind = kind;
        this.extraId = data.extraId;
        this.price = data.price;
        this.percent = data.percent;
    }
}
