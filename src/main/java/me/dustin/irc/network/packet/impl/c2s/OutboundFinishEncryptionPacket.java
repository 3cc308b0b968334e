package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

/**
 * Packet id 1. Carries the secret key and the server's token, both encrypted with the server's
 * RSA key. Each array is written as an int length, then its bytes.
 */
public class OutboundFinishEncryptionPacket extends IRCPacket {

    private final byte[] encryptedSecret;
    private final byte[] token;

    public OutboundFinishEncryptionPacket(byte[] encryptedSecret, byte[] token) {
        super(1);
        this.encryptedSecret = encryptedSecret;
        this.token = token;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeInt(encryptedSecret.length);
        buf.writeBytes(encryptedSecret);

        buf.writeInt(token.length);
        buf.writeBytes(token);

        super.writePacket(buf);
    }
}
