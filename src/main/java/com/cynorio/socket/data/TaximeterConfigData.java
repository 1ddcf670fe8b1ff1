/*
 * Msgpack message of two lists: the zones and the common tariffs.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterConfigData {
    @Index(0)
    public List<ZoneData> zones;

    @Index(1)
    public List<CommonTariffData> tariffs;
}
