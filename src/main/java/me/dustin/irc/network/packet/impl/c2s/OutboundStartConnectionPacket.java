/*
 * Outbound packet with id 0 whose body is the username, the hwid string and the version, in that
 * order; the version is written with writeInt, not as a var int.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundStartConnectionPacket extends IRCPacket {
    private final String username, hwid;
    private final int version;

    public OutboundStartConnectionPacket(String username, String hwid, int version) {
        super(0);
        this.username = username;
        this.hwid = hwid;
        this.version = version;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(username);
        buf.writeString(hwid);
        buf.writeInt(version);
    }
}
