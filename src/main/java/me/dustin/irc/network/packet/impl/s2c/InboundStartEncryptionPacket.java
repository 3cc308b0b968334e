/*
 * Inbound packet with id 1 that reads two length-prefixed byte arrays from the buffer: the public
 * key, then a token. readLength checks each length before its array is allocated.
 * handleStartEncryptionPacket encrypts the token as is and decodes the key through getPublicKey.
 */
package me.dustin.irc.network.packet.impl.s2c;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class InboundStartEncryptionPacket extends IRCPacket.InboundIRCPacket {
    private final byte[] publicKey;
    private final byte[] token;

    public InboundStartEncryptionPacket(PacketByteBuf buf) {
        super(1, buf);

        int keySize = readLength(buf);
        this.publicKey = new byte[keySize];
        buf.readBytes(publicKey);

        int tokenSize = readLength(buf);
        this.token = new byte[tokenSize];
        buf.readBytes(token);
    }

    private static int readLength(PacketByteBuf buf) {
        int length = buf.readInt();
        // A negative length, or one above the bytes still readable, is rejected before allocation.
        // For example, a length of 5000 with 300 bytes left throws instead of creating a 5000-byte
        // array.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid length " + length + ", readable bytes: " + buf.readableBytes());
        }
        return length;
    }

    @Override
    public void handlePacket(InboundPacketHandler packetHandler) {
        packetHandler.handleStartEncryptionPacket(this);
    }

    public byte[] getToken() {
        return token;
    }

    /**
     * The stored bytes are decoded as an X.509-encoded RSA public key on each call.
     */
    public PublicKey getPublicKey() {
        try {
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(encodedKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
