package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;

/**
 * TARIFF_ZONE: the car entered the zone with this server id; nil or a negative id means it left
 * every zone. The zone is looked up within the running tariff, so without one nothing changes.
 */
public class TariffZoneHandler extends AbstractPacketHandler<Integer> {

    public TariffZoneHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer zoneId) {
        Taximeter taximeter = app.getTaximeter();
        Tariff tariff = taximeter.getTariff();
        if (tariff != null) {
            // Looked up by the running tariff's tariffId, so the same zone id maps to a different
            // TariffZone under each tariff.
            TariffZone tariffZone = zoneId != null && zoneId >= 0 ? TariffZone.getTariffZone(tariff.tariffId, zoneId) : null;
            // The current order is fetched here and passed as is, even when there is none.
            TaximeterHelper.setTariffZone(taximeter, Order.getCurrentOrder(), tariffZone);
        }
    }
}
