/*
 * Wraps one IRCConnection, made in the constructor and kept for the client's lifetime, and turns
 * each public action into a call on it. Chat and moderation methods each build one outbound packet
 * and hand it to sendPacket. Connection state, the user list and the message and disconnect
 * consumers live on the connection and are only passed through. The username set here is replaced
 * through setUsername when InboundPacketHandler handles a join success packet.
 */
package me.dustin.irc;

import java.util.function.Consumer;

import me.dustin.irc.network.IRCConnection;
import me.dustin.irc.network.packet.impl.c2s.OutboundAdminUserPacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundBanUserPacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundDisconnectPacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundKickUserPacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundLoginPacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundMessagePacket;
import me.dustin.irc.network.packet.impl.c2s.OutboundMuteUserPacket;

public class IRCClient {

    private String username;

    private final IRCConnection ircConnection;

    public IRCClient(String name) {
        this.username = name;
        // Passing this lets the connection reach back to the client, as InboundPacketHandler does
        // through getIRCClient to store the confirmed username.
        this.ircConnection = new IRCConnection(this);
    }

    public void connect(String ip, int port) {
        ircConnection.connect(ip, port);
    }

    public void disconnect() {
        // The connected flag is only set to true by the join success handler, so before that this
        // method neither sends a packet nor closes the connection.
        if (isConnected()) {
            // The disconnect packet (id 2) goes through sendPacket before close is called.
            ircConnection.sendPacket(new OutboundDisconnectPacket("Client disconnected"));
            ircConnection.close();
        }
    }

    /**
     * This username is sent with the password in packet id 4 and does not change the client's own
     * username field.
     */
    public void adminLogin(String username, String password) {
        ircConnection.sendPacket(new OutboundLoginPacket(username, password));
    }

    public void ban(String username, String reason) {
        ircConnection.sendPacket(new OutboundBanUserPacket(username, reason));
    }

    public void kick(String username, String reason) {
        ircConnection.sendPacket(new OutboundKickUserPacket(username, reason));
    }

    public void admin(String username) {
        ircConnection.sendPacket(new OutboundAdminUserPacket(username));
    }

    public void mute(String username, String reason, long time) {
        ircConnection.sendPacket(new OutboundMuteUserPacket(username, reason, time));
    }

    public boolean isConnected() {
        return ircConnection.isConnected();
    }

    public void sendMessage(String message) {
        ircConnection.sendPacket(new OutboundMessagePacket(message));
    }

    public String getUsername() {
        return username;
    }

    /**
     * Called by InboundPacketHandler with the name from a join success packet, replacing the one
     * given to the constructor.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Reads the list kept on the connection, which handleUserListPacket replaces each time a user
     * list packet arrives.
     */
    public String[] getUsers() {
        return ircConnection.getUsers();
    }

    public void setMessageConsumer(Consumer<String> messageConsumer) {
        ircConnection.setMessageConsumer(messageConsumer);
    }

    public void setDisconnectConsumer(Consumer<String> disconnectConsumer) {
        ircConnection.setDisconnectConsumer(disconnectConsumer);
    }

}
