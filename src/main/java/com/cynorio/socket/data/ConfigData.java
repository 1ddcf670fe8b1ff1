/*
 * Bundles the settings sent as one MessagePack message: lookup lists such as parkings, order
 * types, payment types and extras, plus flags and numeric limits. The fields are public and have
 * no accessors, so readers use them directly. The positional @Index layout must stay in step with
 * whatever packs or unpacks it. Only indices 27 to 30 are optional, so an array that ends after
 * index 26 still unpacks.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ConfigData {

    @Index(0)
    public int version;

    @Index(1)
    public List<ParkingData> parkings;
    @Index(2)
    public List<MessageData> messages;

    @Index(3)
    public List<QuestionData> questions;

    @Index(4)
    public int maxAllowedParks;

    @Index(5)
    public int applyOrderTimeout;

    @Index(6)
    public String timezone;

    @Index(7)
    public List<RejectReasonData> rejectReasons;

    @Index(8)
    public List<CarTypeData> autoTypes;

    @Index(9)
    public boolean allowTakeBreak;

    @Index(10)
    public boolean taximeterEnabled;

    /**
     * showParkings is a required index, so an unpacked value always replaces this true; the
     * default only matters for instances built in code.
     */
    @Index(11)
    public boolean showParkings = true;

    @Index(12)
    public int idleTimeout;

    @Index(13)
    public int arrivedStateDistance;

    @Index(14)
    public int doneStateDistance;

    @Index(15)
    public int travelMinTime;

    @Index(16)
    public List<OrderTabData> tabs;

    @Index(17)
    public List<OrderTypeData> orderTypes;

    @Index(18)
    public List<PaymentTypeData> paymentTypes;

    @Index(19)
    public List<ExtrasData> driverExtras;

    @Index(20)
    public List<ExtrasData> carExtras;

    @Index(21)
    public TaximeterConfigData taximeterConfig;

    @Index(22)
    public String currency;

    @Index(23)
    public boolean archiveEnabled;

    @Index(24)
    public boolean ratingEnabled;

    @Index(25)
    public boolean finOperationsEnabled;

    @Index(26)
    public boolean illegitimateOrder;

    /**
     * Because these fields are optional, an unpacked array without them keeps priceRound at 1 and
     * priceRoundUp and driversOnMap at true.
     */
    @Index(27)
    @Optional
    public float priceRound = 1;

    @Index(28)
    @Optional
    public boolean priceRoundUp = true;

    @Index(29)
    @Optional
    public boolean driversOnMap = true;

    /**
     * Left null when absent, so readers must check before iterating.
     */
    @Index(30)
    @Optional
    public List<WebAppData> webApps;
}
