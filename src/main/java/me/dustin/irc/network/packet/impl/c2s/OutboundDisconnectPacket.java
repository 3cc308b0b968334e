/*
 * Outbound packet with id 2 carrying one reason string; IRCClient.disconnect sends it with a fixed
 * reason before closing.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundDisconnectPacket extends IRCPacket {
    private final String reason;

    public OutboundDisconnectPacket(String reason) {
        super(2);
        this.reason = reason;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(reason);
    }
}
