/*
 * Inbound packet with id 4 carrying the username the server confirms, read as one string. Its
 * handler stores that name on the IRCClient, reports it to the message consumer and marks the
 * connection as connected.
 */
package me.dustin.irc.network.packet.impl.s2c;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class InboundJoinSuccessPacket extends IRCPacket.InboundIRCPacket {
    private final String username;

    public InboundJoinSuccessPacket(PacketByteBuf buf) {
        super(4, buf);

        this.username = buf.readString();
    }

    @Override
    public void handlePacket(InboundPacketHandler packetHandler) {
        packetHandler.handleJoinSuccessPacket(this);
    }

    public String getUsername() {
        return username;
    }
}
