/*
 * Outbound packet with id 8 whose body is the target username, then the reason, then the mute time
 * as a long, in that order; IRCClient.mute passes the time through unchanged.
 */
package me.dustin.irc.network.packet.impl.c2s;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.PacketByteBuf;

public class OutboundMuteUserPacket extends IRCPacket {
    private final String username;
    private final String reason;
    private final long time;

    public OutboundMuteUserPacket(String username, String reason, long time) {
        super(8);
        this.username = username;
        this.reason = reason;
        this.time = time;
    }

    @Override
    public void writePacket(PacketByteBuf buf) {
        buf.writeString(username);
        buf.writeString(reason);
        buf.writeLong(time);
    }
}
