/*
 * Turns each inbound buffer into one typed packet. It reads a var-int id first and looks it up in
 * a table that the constructor fills. The matching class is then built by reflection through its
 * constructor that takes a PacketByteBuf, so every class in the table needs such a constructor.
 * The packet reads its own fields from the same buffer.
 */
package me.dustin.irc.network.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundDisconnectPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundHeartbeatPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundJoinSuccessPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundMessagePacket;
import me.dustin.irc.network.packet.impl.s2c.InboundStartEncryptionPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundUserListPacket;

public class InboundPacketDecoderHandler extends ByteToMessageDecoder {

    /**
     * Ids are sparse: 1 to 4, then 10 and 11. Any other id, such as 5, gets no entry and is only
     * printed.
     */
    private final Map<Integer, Class<? extends IRCPacket.InboundIRCPacket>> packetMap = new HashMap<>();

    public InboundPacketDecoderHandler() {
        this.packetMap.put(1, InboundStartEncryptionPacket.class);
        this.packetMap.put(2, InboundDisconnectPacket.class);
        this.packetMap.put(3, InboundHeartbeatPacket.class);
        this.packetMap.put(4, InboundJoinSuccessPacket.class);
        this.packetMap.put(10, InboundMessagePacket.class);
        this.packetMap.put(11, InboundUserListPacket.class);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Once the channel is closed, nothing is decoded and the bytes are left unread.
        if (!ctx.channel().isOpen()) {
            return;
        }
        if (in.readableBytes() != 0) {
            var packetByteBuf = new PacketByteBuf(in);
            var packetId = packetByteBuf.readVarInt();
            var packetClass = this.packetMap.get(packetId);
            if (packetClass != null) {
                out.add(packetClass.getDeclaredConstructor(PacketByteBuf.class).newInstance(packetByteBuf));
            } else {
                // Unknown packet id
                System.out.println(packetId);
            }
            // Marks the whole buffer as consumed so the decoder loop stops. Bytes the packet
            // constructor did not read, and the body of an unknown packet, are dropped rather than
            // decoded as a next packet.
            in.clear();
        }
    }
}
