/*
 * Single-byte codes naming each packet type on the socket; packet classes return one from getCode.
 * Values are written partly in hex and partly in decimal and are not in numeric order, so 0x1b is
 * 27 and 25 is 0x19. No two constants share a value. Per-source families are UPUP 51 to 55, RBT 56
 * to 60 and EXCHANGE 36 to 39.
 */
package com.cynorio.socket.packet;

public interface PacketCode {

    public static final byte CONFIG_PACKET_CODE = 0x01;
    public static final byte AUTH_PACKET_CODE = 0x02;
    public static final byte OPEN_SESSION_PACKET_CODE = 0x03;
    public static final byte CLOSE_SESSION_PACKET_CODE = 0x04;
    public static final byte PARKINGS_QUEUES_PACKET_CODE = 0x05;
    public static final byte PARKING_UPDATE_PACKET_CODE = 0x06;
    public static final byte ORDER_PACKET_CODE = 0x07;
    public static final byte BROADCAST_PACKET_CODE = 0x08;
    public static final byte ACCEPT_ORDER_PACKET_CODE = 0x0b;
    public static final byte DELETE_ORDER_PACKET_CODE = 0x0c;
    public static final byte ORDER_STATE_PACKET_CODE = 0x0d;
    public static final byte ORDER_DETAILS_PACKET_CODE = 0x0e;
    public static final byte CANCEL_ORDER_PACKET_CODE = 0x11;
    public static final byte TAKE_PARKING_PACKET_CODE = 0x12;
    /**
     * 0x10 is 16, which falls numerically between ORDER_DETAILS (0x0e) and the 0x11 cancel code.
     */
    public static final byte SOS_PACKET_CODE = 0x10;
    public static final byte MESSAGE_PACKET_CODE = 0x14;
    public static final byte ANSWER_PACKET_CODE = 0x15;
    /**
     * 0x22 is 34, which sits among the decimal codes below, next to CALL_CLIENT (33).
     */
    public static final byte BAN_PACKET_CODE = 0x22;
    public static final byte DELETE_DRIVER_FROM_ALL_PARKINGS_CODE = 0x17;
    public static final byte LEAVE_ALL_PARKINGS_PACKET_CODE = 0x16;
    public static final byte SESSION_OPENED_PACKET_CODE = 0x18;
    public static final byte DRIVER_IN_DANGER_PACKET_CODE = 0x1a;

    public static final byte GET_DRIVER_LOCATION_PACKET_CODE = 0x1b;


    /**
     * From here values are decimal: 25 is 0x19, 28 is 0x1c and 31 is 0x1f.
     */
    public static final byte RESERVED_ORDERS_PACKET_CODE = 25;
    public static final byte BREAK_PACKET_CODE = 28;
    public static final byte CLEAN_BROADCAST_PACKET_CODE = 29;
    public static final byte DISCONNECT_PACKET_CODE = 31;
    public static final byte ORDER_DONE_PACKET_CODE = 32;
    /**
     * 30 is listed after 32 but is its own distinct code, 0x1e.
     */
    public static final byte CURRENT_ORDER_PACKET_CODE = 30;
    public static final byte CALL_CLIENT_PACKET_CODE = 33;
    /**
     * 127 is Byte.MAX_VALUE, the largest value a positive byte code can take.
     */
    public static final byte ACK_PACKET_CODE = 127;

    public static final byte DRIVER_BALANCE_UPDATE_PACKET_CODE = 49;

    public static final byte UPUP_ORDERS = 51;
    /**
     * 50 sits just below the UPUP range that starts at 51.
     */
    public static final byte ILLEGITIMATE_ORDER_PACKET_CODE = 50;

    public static final byte ACCEPT_UPUP_ORDER = 52;
    public static final byte UPUP_ORDER_ACCEPTED = 53;
    public static final byte UPUP_TARIFF = 54;
    public static final byte UPUP_ORDER_DELETE = 55;

    public static final byte RBT_ORDERS = 56;
    public static final byte ACCEPT_RBT_ORDER = 57;
    public static final byte RBT_ORDER_ACCEPTED = 58;
    public static final byte RBT_TARIFF = 59;
    public static final byte RBT_ORDER_DELETE = 60;
    /**
     * TRANSFER is 61, right after the RBT range ends at 60.
     */
    public static final byte TRANSFER = 61;

    public static final byte RATING_PACKET_CODE = 46;
    public static final byte ORDER_UPDATE_PACKET_CODE = 47;
    public static final byte ORDER_RESTORE_PACKET_CODE = 48;

    /**
     * Exchange codes 36 to 39 fill the gap between CALL_CLIENT (33) and DRIVER_STATE (40).
     */
    public static final byte EXCHANGE_ORDERS = 36;
    public static final byte EXCHANGE_ORDER_ACCEPT = 37;
    public static final byte EXCHANGE_ORDER_DELETE = 38;
    public static final byte EXCHANGE_TARIFF = 39;

    public static final byte DRIVER_STATE_PACKET_CODE = 40;
    public static final byte TARIFF_ZONE_PACKET_CODE = 42;

    /**
     * 41 lies between DRIVER_STATE (40) and TARIFF_ZONE (42).
     */
    public static final byte CHECK_UPDATE_PACKET_CODE = 41;
}
