/*
 * Hands every inbound raw buffer to the connection's packet crypt and passes on whatever it
 * returns. The crypt is fetched from the connection on each message instead of being stored at
 * construction.
 */
package me.dustin.irc.network.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import me.dustin.irc.network.IRCConnection;

public class PacketDecryptor extends MessageToMessageDecoder<ByteBuf> {

    private final IRCConnection ircConnection;

    public PacketDecryptor(IRCConnection ircConnection) {
        this.ircConnection = ircConnection;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        out.add(ircConnection.getPacketCrypt().decryptPacket(ctx, msg));
    }
}
