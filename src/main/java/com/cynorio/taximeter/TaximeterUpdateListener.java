package com.cynorio.taximeter;

import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;

/**
 * Taximeter events, delivered on the UI thread.
 */
public interface TaximeterUpdateListener {
    /**
     * The update carries no values of its own; they are read from the taximeter passed in.
     */
    void onTaximeterUpdate(Taximeter taximeter);

    void onTariffChanged(Tariff tariff);

    void onTariffZoneChanged(TariffZone tariffZone);

    /**
     * One of Taximeter.Status.
     */
    void onStatusChanged(int status);

    void onIdleChanged(boolean idle);
}
