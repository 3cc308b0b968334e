/*
 * Outbound packet with id 7 whose body is only the target username, written as one string.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundAdminUserPacket extends IRCPacket {
    private final String username;

    public OutboundAdminUserPacket(String username) {
        super(7);
        this.username = username;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(username);
    }
}
