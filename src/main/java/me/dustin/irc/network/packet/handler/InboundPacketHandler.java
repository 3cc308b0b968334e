/*
 * Receives each decoded server packet through that packet's handlePacket call and applies it to
 * the shared IRCConnection. Chat text and disconnect reasons go to the consumers set through
 * IRCClient, the user list and connected flag are stored on the connection, and heartbeats are
 * echoed back. The encryption handshake is the one multi-step path: it prepares the connection's
 * packet crypt, replies with the encrypted secret and token, and only then turns on compression
 * and encryption.
 */
package me.dustin.irc.network.packet.handler;

import me.dustin.irc.network.IRCConnection;
import me.dustin.irc.network.packet.impl.c2s.OutboundFinishEncryptionPacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundHeartbeatPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundDisconnectPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundHeartbeatPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundJoinSuccessPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundMessagePacket;
import me.dustin.irc.network.packet.impl.s2c.InboundStartEncryptionPacket;
import me.dustin.irc.network.packet.impl.s2c.InboundUserListPacket;

public class InboundPacketHandler {
    private final IRCConnection ircConnection;

    public InboundPacketHandler(IRCConnection ircConnection) {
        this.ircConnection = ircConnection;
    }

    public void handleChatMessage(InboundMessagePacket inboundMessagePacket) {
        // The consumer is looked up on each call, so one replaced later through IRCClient takes
        // effect for the next message.
        ircConnection.getMessageConsumer().accept(inboundMessagePacket.getMessage());
    }

    public void handleDisconnectPacket(InboundDisconnectPacket inboundDisconnectPacket) {
        // The disconnect consumer runs with the reason before close is called on the connection.
        ircConnection.getDisconnectConsumer().accept(inboundDisconnectPacket.getReason());
        ircConnection.close();
    }

    public void handleStartEncryptionPacket(InboundStartEncryptionPacket inboundStartEncryptionPacket) {
        // The secret is generated and the server's public key set before generateCiphers, and both
        // encrypt calls below rely on that setup.
        ircConnection.getPacketCrypt().generateSecret();
        ircConnection.getPacketCrypt().setPublicKey(inboundStartEncryptionPacket.getPublicKey());
        ircConnection.getPacketCrypt().generateCiphers();

        // Both the encoded secret key and the server's token are encrypted, then sent together as
        // the finish-encryption packet (id 1).
        byte[] encryptedSecret = ircConnection.getPacketCrypt().encrypt(ircConnection.getPacketCrypt().getSecretKey().getEncoded());
        byte[] encryptedToken = ircConnection.getPacketCrypt().encrypt(inboundStartEncryptionPacket.getToken());

        ircConnection.sendPacket(new OutboundFinishEncryptionPacket(encryptedSecret, encryptedToken));
        // Compression and encryption are switched on only after sendPacket has been called for the
        // reply.
        ircConnection.setCompression();
        ircConnection.activateEncryption();
    }

    public void handleHeartbeatPacket(InboundHeartbeatPacket inboundHeartbeatPacket) {
        // Sends the server's heartbeat id back unchanged in packet id 3.
        ircConnection.sendPacket(new OutboundHeartbeatPacket(inboundHeartbeatPacket.getId()));
    }

    public void handleUserListPacket(InboundUserListPacket inboundUserListPacket) {
        ircConnection.setUsers(inboundUserListPacket.getUsers());
    }

    public void handleJoinSuccessPacket(InboundJoinSuccessPacket inboundJoinSuccessPacket) {
        // The confirmed name is stored and reported before the connected flag is set; until that
        // flag is set, IRCClient.disconnect does nothing.
        ircConnection.getIRCClient().setUsername(inboundJoinSuccessPacket.getUsername());
        ircConnection.getMessageConsumer().accept("Successfully connected. Username: " + inboundJoinSuccessPacket.getUsername());
        ircConnection.setConnected(true);
    }
}
