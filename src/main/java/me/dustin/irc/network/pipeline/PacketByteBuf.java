package me.dustin.irc.network.pipeline;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the protocol's types on a Netty ByteBuf: a VarInt takes 7 bits a byte, lowest
 * group first; a string is a VarInt count of its UTF-8 bytes, then the bytes.
 */
public class PacketByteBuf {
    private final ByteBuf buf;

    public PacketByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public String readString() {
        return buf.readCharSequence(readVarInt(), StandardCharsets.UTF_8).toString();
    }

    public void writeString(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public int readInt() {
        return buf.readInt();
    }

    public void writeInt(int value) {
        buf.writeInt(value);
    }

    public long readLong() {
        return buf.readLong();
    }

    public void writeLong(long value) {
        buf.writeLong(value);
    }

    public void readBytes(byte[] bytes) {
        buf.readBytes(bytes);
    }

    public void writeBytes(byte[] bytes) {
        buf.writeBytes(bytes);
    }

    public int readableBytes() {
        return buf.readableBytes();
    }
}
