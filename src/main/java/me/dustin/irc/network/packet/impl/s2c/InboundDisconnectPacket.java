/*
 * Inbound packet with id 2 whose constructor reads one reason string once the superclass has been
 * given the buffer. handlePacket routes it to handleDisconnectPacket, which passes the reason to
 * the disconnect consumer and closes the connection.
 */
package me.dustin.irc.network.packet.impl.s2c;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class InboundDisconnectPacket extends IRCPacket.InboundIRCPacket {
    private final String reason;
    public InboundDisconnectPacket(PacketByteBuf buf) {
        super(2, buf);

        this.reason = buf.readString();
    }

    @Override
    public void handlePacket(InboundPacketHandler packetHandler) {
        packetHandler.handleDisconnectPacket(this);
    }

    public String getReason() {
        return reason;
    }
}
