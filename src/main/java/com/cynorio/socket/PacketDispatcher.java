/*
 * Builds, once per instance, a fixed table from packet code to handler, and dispatch only reads it
 * afterwards. Some codes share one handler instance. Broadcast and external-tariff handlers are
 * parameterized by the data class that each source's body is decoded into. dispatch hands the raw
 * msgpack body to the handler. It never passes a handler's Exception on, so SocketClient's reader
 * loop still calls onReply for that code and keeps reading.
 */
package com.cynorio.socket;

import android.util.Log;

import com.cynorio.App;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.socket.data.ExchangeOrderData;
import com.cynorio.socket.data.ExchangerTariffData;
import com.cynorio.socket.data.RbtOrderData;
import com.cynorio.socket.data.RbtTariffData;
import com.cynorio.socket.data.UpUpOrderData;
import com.cynorio.socket.data.UpUpTariffData;
import com.cynorio.socket.handler.AbstractPacketHandler;
import com.cynorio.socket.handler.AcceptResultHandler;
import com.cynorio.socket.handler.BanHandler;
import com.cynorio.socket.handler.BroadcastOrderHandler;
import com.cynorio.socket.handler.CancelOrderHandler;
import com.cynorio.socket.handler.CleanBroadcastHandler;
import com.cynorio.socket.handler.ConfigHandler;
import com.cynorio.socket.handler.CurrentOrderHandler;
import com.cynorio.socket.handler.DangerHandler;
import com.cynorio.socket.handler.DeleteOrderHandler;
import com.cynorio.socket.handler.ExternalTariffHandler;
import com.cynorio.socket.handler.IllegitimateOrderHandler;
import com.cynorio.socket.handler.OrderDetailsHandler;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.handler.OrderStateHandler;
import com.cynorio.socket.handler.ReservedOrdersHandler;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.socket.handler.TariffZoneHandler;
import com.cynorio.socket.handler.TransferHandler;
import com.cynorio.socket.packet.PacketCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes each server packet by its code to its handler. A handler runs on the calling thread, and
 * an exception in it is logged and ends only that packet.
 */
public class PacketDispatcher {

    private static final String TAG = PacketDispatcher.class.getSimpleName();

    /**
     * Keys are boxed Byte values, and dispatch's byte code autoboxes to match. The map is written
     * only in the constructor and read in dispatch.
     */
    private final Map<Byte, AbstractPacketHandler<?>> handlers = new HashMap<>();

    public PacketDispatcher(App app) {
        register(PacketCode.CONFIG_PACKET_CODE, new ConfigHandler(app));
        register(PacketCode.ORDER_PACKET_CODE, new OrderHandler(app));
        register(PacketCode.ORDER_STATE_PACKET_CODE, new OrderStateHandler(app));
        register(PacketCode.CANCEL_ORDER_PACKET_CODE, new CancelOrderHandler(app));
        register(PacketCode.ORDER_DETAILS_PACKET_CODE, new OrderDetailsHandler(app));
        register(PacketCode.CURRENT_ORDER_PACKET_CODE, new CurrentOrderHandler(app));
        register(PacketCode.ILLEGITIMATE_ORDER_PACKET_CODE, new IllegitimateOrderHandler(app));
        register(PacketCode.RESERVED_ORDERS_PACKET_CODE, new ReservedOrdersHandler(app));
        register(PacketCode.CLEAN_BROADCAST_PACKET_CODE, new CleanBroadcastHandler(app));
        register(PacketCode.SESSION_OPENED_PACKET_CODE, new SessionOpenedHandler(app));
        register(PacketCode.DRIVER_IN_DANGER_PACKET_CODE, new DangerHandler(app));
        register(PacketCode.BAN_PACKET_CODE, new BanHandler(app));
        register(PacketCode.TRANSFER, new TransferHandler(app));
        register(PacketCode.TARIFF_ZONE_PACKET_CODE, new TariffZoneHandler(app));

        // The four broadcast sources run the same handler logic, and each instance differs only in
        // the class its body is read into.
        register(PacketCode.BROADCAST_PACKET_CODE, new BroadcastOrderHandler<>(app, CommonOrderData.class));
        register(PacketCode.UPUP_ORDERS, new BroadcastOrderHandler<>(app, UpUpOrderData.class));
        register(PacketCode.RBT_ORDERS, new BroadcastOrderHandler<>(app, RbtOrderData.class));
        register(PacketCode.EXCHANGE_ORDERS, new BroadcastOrderHandler<>(app, ExchangeOrderData.class));

        // Exchange has no accepted step, so three codes carry accept results.
        AcceptResultHandler acceptResultHandler = new AcceptResultHandler(app);
        register(PacketCode.ACCEPT_ORDER_PACKET_CODE, acceptResultHandler);
        register(PacketCode.UPUP_ORDER_ACCEPTED, acceptResultHandler);
        register(PacketCode.RBT_ORDER_ACCEPTED, acceptResultHandler);

        // A single instance covers all four delete codes, so any state it keeps is shared across
        // sources.
        DeleteOrderHandler deleteOrderHandler = new DeleteOrderHandler(app);
        register(PacketCode.DELETE_ORDER_PACKET_CODE, deleteOrderHandler);
        register(PacketCode.UPUP_ORDER_DELETE, deleteOrderHandler);
        register(PacketCode.RBT_ORDER_DELETE, deleteOrderHandler);
        register(PacketCode.EXCHANGE_ORDER_DELETE, deleteOrderHandler);

        // The external tariff handlers follow the broadcast pattern, one instance per source with
        // its own tariff data class.
        register(PacketCode.UPUP_TARIFF, new ExternalTariffHandler<>(app, UpUpTariffData.class));
        register(PacketCode.RBT_TARIFF, new ExternalTariffHandler<>(app, RbtTariffData.class));
        register(PacketCode.EXCHANGE_TARIFF, new ExternalTariffHandler<>(app, ExchangerTariffData.class));
    }

    /**
     * Because put overwrites, registering a code a second time would silently replace the first
     * handler. Each code appears once in the constructor.
     */
    private void register(byte code, AbstractPacketHandler<?> handler) {
        handlers.put(code, handler);
    }

    /**
     * body is the frame's bytes after the code byte and may be a msgpack nil for packets with no
     * data. There are three quiet outcomes: ACK returns, an unknown code only logs, and a handler
     * Exception only logs.
     */
    public void dispatch(byte code, byte[] body) {
        // ACK is a plain acknowledgement that needs no handler.
        if (code == PacketCode.ACK_PACKET_CODE) {
            return;
        }
        AbstractPacketHandler<?> handler = handlers.get(code);
        if (handler == null) {
            // The byte is signed, so codes above 127 log as negative; for example, code 0xC8
            // appears as -56.
            Log.w(TAG, "No handler for packet code " + code);
            return;
        }
        // Only Exception is caught. An Error thrown by a handler reaches SocketClient's reader,
        // which catches only IOException and RuntimeException.
        try {
            handler.handle(body);
        } catch (Exception e) {
            Log.e(TAG, "Packet " + code + " failed in " + handler.getClass().getSimpleName(), e);
        }
    }
}
