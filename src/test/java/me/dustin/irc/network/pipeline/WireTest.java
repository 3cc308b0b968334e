/*
 * Checks the byte-level rules directly. PacketByteBuf VarInts and strings round trip, two inbound
 * packets throw when a length prefix exceeds the bytes left, and the inbound decoder passes
 * nothing on for an unknown id but decodes id 10 as a message.
 */
package me.dustin.irc.network.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

import me.dustin.irc.network.packet.impl.s2c.InboundMessagePacket;
import me.dustin.irc.network.packet.impl.s2c.InboundStartEncryptionPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundUserListPacket;

/**
 * The wire rules the jobs rest on.
 */
class WireTest {

    @Test
    void varIntAndStringRoundTrip() {
        ByteBuf buf = Unpooled.buffer();
        new PacketByteBuf(buf).writeVarInt(300);
        // 300 is 0b100101100. Its low 7 bits are 0x2C, which gets the continuation bit to become
        // 0xAC; the remaining 300 >>> 7 = 2 becomes 0x02.
        assertEquals("ac02", ByteBufUtil.hexDump(buf));
        buf.clear();
        new PacketByteBuf(buf).writeVarInt(-1);
        // writeVarInt shifts without sign, so -1 carries all 32 bits and needs ceil(32 / 7) = 5
        // bytes.
        assertEquals(5, buf.readableBytes());

        PacketByteBuf packetByteBuf = new PacketByteBuf(buf.clear());
        int[] values = {0, 127, 128, 300, -1, Integer.MIN_VALUE, Integer.MAX_VALUE};
        for (int value : values) {
            packetByteBuf.writeVarInt(value);
        }
        packetByteBuf.writeString("héllo, 世界");
        for (int value : values) {
            assertEquals(value, packetByteBuf.readVarInt());
        }
        assertEquals("héllo, 世界", packetByteBuf.readString());
    }

    @Test
    void lengthsPastTheReadableBytesThrow() {
        // The key length says 300 bytes but only 40 follow, so the read runs off the end.
        ByteBuf key = Unpooled.buffer().writeInt(300).writeBytes(new byte[40]);
        assertThrows(IndexOutOfBoundsException.class, () -> new InboundStartEncryptionPacket(new PacketByteBuf(key)));
        // The count says 5 names, but only one byte follows.
        ByteBuf users = Unpooled.buffer().writeInt(5).writeByte(0);
        assertThrows(IndexOutOfBoundsException.class, () -> new InboundUserListPacket(new PacketByteBuf(users)));
    }

    @Test
    void unknownPacketIdIsDropped() {
        EmbeddedChannel channel = new EmbeddedChannel(new InboundPacketDecoderHandler());
        // Id 7 is not an id the decoder handles, so the frame produces no inbound message.
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {7, 1, 2, 3}));
        assertNull(channel.readInbound());

        ByteBuf message = Unpooled.buffer();
        // The leading byte 10 is the message packet id, followed by the string "hi".
        new PacketByteBuf(message.writeByte(10)).writeString("hi");
        channel.writeInbound(message);
        assertEquals("hi", ((InboundMessagePacket) channel.readInbound()).getMessage());
    }
}
