/*
 * Holds the client's key material and its ciphers. generateSecret makes the AES key, setPublicKey
 * stores the server's RSA key that encrypt uses, and generateCiphers builds both stream ciphers
 * from the secret, so it must follow generateSecret. encryptPacket and decryptPacket then push
 * buffers through those ciphers. Each cipher carries its state from one call to the next, so the
 * bytes must pass through in stream order.
 */
package me.dustin.irc.network.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The client's side of the encryption: a 128-bit AES secret, sent to the server under its RSA key,
 * then AES/CFB8 with the secret as key and IV, one cipher each way, over the whole byte stream.
 */
public class PacketCrypt {
    private SecretKey secretKey;
    private PublicKey publicKey;
    private Cipher encryptCipher, decryptCipher;

    public void generateSecret() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            this.secretKey = keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public void generateCiphers() {
        this.encryptCipher = createCipher(Cipher.ENCRYPT_MODE);
        this.decryptCipher = createCipher(Cipher.DECRYPT_MODE);
    }

    private Cipher createCipher(int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            // The 16-byte encoded key also serves as the 16-byte IV. CFB8 works one byte at a
            // time, so the output is always exactly as long as the input and no padding is needed.
            cipher.init(mode, secretKey, new IvParameterSpec(secretKey.getEncoded()));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts with the server's RSA public key.
     */
    public byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding limits the input to the RSA key size in bytes minus 11.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public void encryptPacket(ByteBuf in, ByteBuf out) {
        update(encryptCipher, in, out);
    }

    public ByteBuf decryptPacket(ChannelHandlerContext ctx, ByteBuf in) {
        // Sizing the buffer to the input is exact, because the CFB8 output has the same length as
        // the input.
        ByteBuf out = ctx.alloc().heapBuffer(in.readableBytes());
        update(decryptCipher, in, out);
        return out;
    }

    private static void update(Cipher cipher, ByteBuf in, ByteBuf out) {
        byte[] bytes = new byte[in.readableBytes()];
        in.readBytes(bytes);
        // update is used, not doFinal, so the cipher keeps its stream position for the next buffer
        // on this channel.
        out.writeBytes(cipher.update(bytes));
    }
}
