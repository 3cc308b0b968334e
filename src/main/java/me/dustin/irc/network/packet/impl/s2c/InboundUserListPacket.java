/*
 * Inbound packet with id 11 that reads an int count and then that many strings into the user
 * array. Its handler replaces the user list stored on the connection with this array.
 */
package me.dustin.irc.network.packet.impl.s2c;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class InboundUserListPacket extends IRCPacket.InboundIRCPacket {
    private final String[] users;

    public InboundUserListPacket(PacketByteBuf buf) {
        super(11, buf);

        int arraySize = buf.readInt();
        // The count is bounded by the readable bytes before the array is made. For example, a
        // count of 1000 with 200 bytes left throws instead of allocating 1000 slots.
        if (arraySize < 0 || arraySize > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid user count " + arraySize + ", readable bytes: " + buf.readableBytes());
        }
        this.users = new String[arraySize];
        for (int i = 0; i < arraySize; i++) {
            users[i] = buf.readString();
        }
    }

    @Override
    public void handlePacket(InboundPacketHandler packetHandler) {
        packetHandler.handleUserListPacket(this);
    }

    public String[] getUsers() {
        return users;
    }
}
