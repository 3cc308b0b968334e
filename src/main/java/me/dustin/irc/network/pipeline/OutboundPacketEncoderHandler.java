/*
 * Serialises each outgoing packet into the buffer Netty supplies. The var-int packet id comes
 * first, then the packet's own fields, which is the order the inbound decoder reads them back.
 */
package me.dustin.irc.network.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import me.dustin.irc.network.packet.IRCPacket;

public class OutboundPacketEncoderHandler extends MessageToByteEncoder<IRCPacket> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, IRCPacket ircPacket, ByteBuf byteBuf) throws Exception {
        var packetByteBuf = new PacketByteBuf(byteBuf);
        packetByteBuf.writeVarInt(ircPacket.getPacketId());
        ircPacket.writePacket(packetByteBuf);
    }
}
