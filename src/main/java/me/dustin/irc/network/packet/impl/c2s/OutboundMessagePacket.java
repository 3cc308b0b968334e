package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

/**
 * Packet id 9. The body is the message text as a single string.
 */
public class OutboundMessagePacket extends IRCPacket {
    private final String message;

    public OutboundMessagePacket(String message) {
        super(9);
        this.message = message;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(message);
    }
}
