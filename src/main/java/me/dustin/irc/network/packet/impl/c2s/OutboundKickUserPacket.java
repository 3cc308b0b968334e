/*
 * Outbound packet with id 6 whose body is the target username and then the reason, both strings;
 * the layout matches the ban packet, but the id differs.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundKickUserPacket extends IRCPacket {
    private final String username, reason;

    public OutboundKickUserPacket(String username, String reason) {
        super(6);
        this.username = username;
        this.reason = reason;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(username);
        buf.writeString(reason);
    }
}
