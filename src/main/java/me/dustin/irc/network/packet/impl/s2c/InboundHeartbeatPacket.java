/*
 * Inbound packet with id 3 holding one var int id, read in the constructor. handlePacket routes it
 * to handleHeartbeatPacket, which sends the same id back in an outbound heartbeat.
 */
package me.dustin.irc.network.packet.impl.s2c;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class InboundHeartbeatPacket extends IRCPacket.InboundIRCPacket {
    private final int id;

    public InboundHeartbeatPacket(PacketByteBuf buf) {
        super(3, buf);

        this.id = buf.readVarInt();
    }

    @Override
    public void handlePacket(InboundPacketHandler packetHandler) {
        packetHandler.handleHeartbeatPacket(this);
    }

    public int getId() {
        return id;
    }
}
