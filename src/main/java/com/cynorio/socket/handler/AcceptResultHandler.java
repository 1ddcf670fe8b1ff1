/*
 * Decodes the server's accept result and passes its order id and result code to a new
 * AcceptOrderDelegate.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.AcceptResultData;

/**
 * The answer to an accept request (ACCEPT_ORDER, UPUP_ORDER_ACCEPTED, RBT_ORDER_ACCEPTED).
 */
public class AcceptResultHandler extends AbstractPacketHandler<AcceptResultData> {

    public AcceptResultHandler(App app) {
        super(app, AcceptResultData.class);
    }

    @Override
    public void handle(AcceptResultData data) {
        // An empty or nil body arrives here as null and is dropped.
        if (data != null) {
            new AcceptOrderDelegate(app).handle(data.orderId, data.result);
        }
    }
}
