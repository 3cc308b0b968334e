/*
 * Inbound packet with id 10 holding one chat string, read in the constructor. handlePacket routes
 * it to handleChatMessage, which passes the text unchanged to the message consumer set through
 * IRCClient.
 */
package me.dustin.irc.network.packet.impl.s2c;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class InboundMessagePacket extends IRCPacket.InboundIRCPacket {

    private final String message;

    public InboundMessagePacket(PacketByteBuf buf) {
        super(10, buf);

        this.message = buf.readString();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void handlePacket(InboundPacketHandler packetHandler) {
        packetHandler.handleChatMessage(this);
    }
}
