package com.cynorio.socket.data;

/**
 * A tariff sent for one order (UpUp, RBT, exchange).
 */
public interface ExternalTariffData extends TariffData {
    String getTariffName();

    /**
     * The server order id that the tariff was sent for.
     */
    int getOrderId();
}
