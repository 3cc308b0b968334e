/*
 * Outbound packet with id 5 whose body is the target username followed by the reason, both written
 * as strings in that order.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundBanUserPacket extends IRCPacket {
    private final String username, reason;

    public OutboundBanUserPacket(String username, String reason) {
        super(5);
        this.username = username;
        this.reason = reason;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(username);
        buf.writeString(reason);
    }
}
