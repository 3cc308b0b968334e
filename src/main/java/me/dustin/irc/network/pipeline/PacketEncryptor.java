/*
 * Writes each outgoing buffer through the connection's packet crypt straight into Netty's output
 * buffer. Like the decryptor, it looks up the crypt per message rather than keeping it.
 */
package me.dustin.irc.network.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import me.dustin.irc.network.IRCConnection;

public class PacketEncryptor extends MessageToByteEncoder<ByteBuf> {

    private final IRCConnection ircConnection;

    public PacketEncryptor(IRCConnection ircConnection) {
        this.ircConnection = ircConnection;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) throws Exception {
        ircConnection.getPacketCrypt().encryptPacket(msg, out);
    }
}
