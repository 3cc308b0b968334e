package me.dustin.irc.network.packet;

import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

/**
 * A packet with its id. Outbound packets write their body in writePacket; inbound packets read it
 * in their constructor.
 */
public abstract class IRCPacket {
    private final int packetId;

    public IRCPacket(int packetId) {
        this.packetId = packetId;
    }

    public int getPacketId() {
        return packetId;
    }

    public void writePacket(PacketByteBuf buf) {
    }

    public static abstract class InboundIRCPacket extends IRCPacket {
        public InboundIRCPacket(int packetId, PacketByteBuf buf) {
            super(packetId);
        }

        public abstract void handlePacket(InboundPacketHandler packetHandler);
    }
}
