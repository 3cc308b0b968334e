package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

/**
 * Packet id 1. The publicKey field carries the encrypted secret key. Each array is written as an
 * int length, then its bytes.
 */
public class OutboundFinishEncryptionPacket extends IRCPacket {

    private final byte[] publicKey;
    private final byte[] token;

    public OutboundFinishEncryptionPacket(byte[] publicKey, byte[] token) {
        super(1);
        this.publicKey = publicKey;
        this.token = token;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeInt(publicKey.length);
        buf.writeBytes(publicKey);

        buf.writeInt(token.length);
        buf.writeBytes(token);

        super.writePacket(buf);
    }
}
