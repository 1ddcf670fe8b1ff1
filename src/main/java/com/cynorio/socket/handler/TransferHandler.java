/*
 * Starts the taximeter from a transfer sent by the server, using the order and tariff of the
 * transfer built from the packet.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.TransferData;
import com.cynorio.taximeter.TaximeterHelper;

public class TransferHandler extends AbstractPacketHandler<TransferData> {

    public TransferHandler(App app) {
        super(app, TransferData.class);
    }

    @Override
    public void handle(TransferData data) {
        // A transferId of 0 is ignored, and no transfer is created.
        if (data.transferId != 0) {
            Transfer transfer = Transfer.createTransfer(data);
            // A transfer without an order leaves the taximeter untouched.
            if (transfer.order != null) {
                TaximeterHelper.startTaximeter(app.getTaximeter(), transfer.order, transfer.order.tariff);
            }
        }
    }
}
