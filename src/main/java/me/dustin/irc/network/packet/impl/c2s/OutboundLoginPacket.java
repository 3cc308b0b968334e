/*
 * Outbound packet with id 4 carrying a username and then a password, both written as strings into
 * the buffer; IRCClient.adminLogin builds it.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundLoginPacket extends IRCPacket {
    private final String username, password;

    public OutboundLoginPacket(String username, String password) {
        super(4);
        this.username = username;
        this.password = password;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(username);
        buf.writeString(password);
    }
}
