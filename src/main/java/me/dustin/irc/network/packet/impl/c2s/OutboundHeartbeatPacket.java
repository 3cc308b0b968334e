/*
 * Outbound packet with id 3 that returns the server's heartbeat id, written as a var int, the same
 * way the inbound heartbeat reads it.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundHeartbeatPacket extends IRCPacket {
    private final int id;

    public OutboundHeartbeatPacket(int id) {
        super(3);
        this.id = id;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeVarInt(id);
    }
}
