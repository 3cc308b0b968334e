/*
 * Ends the connection on read timeouts and unresolved hosts, first reporting a short reason
 * through the connection's disconnect consumer. Any other exception is printed and passed as text
 * to the message consumer, and the connection stays open.
 */
package me.dustin.irc.network.pipeline;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.net.UnknownHostException;

import me.dustin.irc.network.IRCConnection;

public class NetworkExceptionHandler extends ChannelDuplexHandler {

    private final IRCConnection ircConnection;

    public NetworkExceptionHandler(IRCConnection ircConnection) {
        this.ircConnection = ircConnection;
    }

    /**
     * The exception stops here: it is never forwarded with ctx.fireExceptionCaught.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (cause instanceof ReadTimeoutException) {
            this.ircConnection.getDisconnectConsumer().accept("Timed out");
            this.ircConnection.close();
        } else if (cause instanceof UnknownHostException) {
            this.ircConnection.getDisconnectConsumer().accept("Unknown Host");
            this.ircConnection.close();
        } else if (cause != null) {
            cause.printStackTrace();
            this.ircConnection.getMessageConsumer().accept(cause.toString());
        }
    }

}
