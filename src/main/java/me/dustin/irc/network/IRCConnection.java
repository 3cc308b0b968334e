/*
 * Opens one Netty client channel to the server and holds the state that inbound packet handling
 * shares with the client: the connected flag, the user list, the two consumers and the
 * PacketCrypt. connect builds a pipeline of read timeout, VarInt framing, packet decoding and
 * encoding, a dispatcher and an exception handler. setCompression and activateEncryption later
 * insert codecs next to handlers found by name, so they need connect to have run first. close
 * clears the flag, closes the channel and shuts the event loop down.
 */
package me.dustin.irc.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import me.dustin.irc.IRCClient;
import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.packet.handler.InboundPacketHandler;
import me.dustin.irc.network.packet.impl.c2s.OutboundStartConnectionPacket;
import me.dustin.irc.network.pipeline.InboundPacketDecoderHandler;
import me.dustin.irc.network.pipeline.NetworkExceptionHandler;
import me.dustin.irc.network.pipeline.OutboundPacketEncoderHandler;
import me.dustin.irc.network.pipeline.PacketCrypt;
import me.dustin.irc.network.pipeline.PacketDecryptor;
import me.dustin.irc.network.pipeline.PacketEncryptor;

/**
 * One channel to the chat server. Builds the pipeline, sends the start packet once the channel is
 * active and hands each inbound packet to this connection's InboundPacketHandler.
 */
public class IRCConnection {
    /**
     * Sent in the start packet so the server can tell which protocol revision the client speaks.
     */
    private static final int PROTOCOL_VERSION = 1;

    private final IRCClient ircClient;
    /**
     * Each decoded inbound packet is passed to this handler on the channel's event loop thread, by
     * way of channelRead0 below.
     */
    private final InboundPacketHandler inboundPacketHandler = new InboundPacketHandler(this);
    private final PacketCrypt packetCrypt = new PacketCrypt();

    /**
     * No-op defaults, so packet handling can call the consumers before the client has set its own.
     */
    private Consumer<String> messageConsumer = message -> {};
    private Consumer<String> disconnectConsumer = reason -> {};
    /**
     * Empty until the server sends a list; setUsers replaces the whole array, and getUsers returns
     * that same array.
     */
    private String[] users = new String[0];
    /**
     * Volatile because it may be set on the event loop thread while callers read it through
     * isConnected on their own threads.
     */
    private volatile boolean connected;

    private EventLoopGroup eventLoopGroup;
    private volatile Channel channel;

    public IRCConnection(IRCClient ircClient) {
        this.ircClient = ircClient;
    }

    public void connect(String ip, int port) {
        // A new group is made for each connect, and close shuts it down again.
        eventLoopGroup = new NioEventLoopGroup();
        var connectFuture = new Bootstrap().group(eventLoopGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                // Set before the connect is made, so that a packet handled at once can already be answered.
                IRCConnection.this.channel = channel;
                // Inbound bytes pass timeout, splitter, decoder and then handler; outbound packets
                // pass encoder and then prepender. The names matter, because setCompression and
                // activateEncryption insert their codecs relative to "prepender" and "timeout".
                channel.pipeline()
                        .addLast("timeout", new ReadTimeoutHandler(30))
                        .addLast("splitter", new ProtobufVarint32FrameDecoder())
                        .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                        .addLast("decoder", new InboundPacketDecoderHandler())
                        .addLast("encoder", new OutboundPacketEncoderHandler())
                        .addLast("handler", new SimpleChannelInboundHandler<IRCPacket.InboundIRCPacket>() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) {
                                // Operating system name, architecture, user name and processor
                                // count are joined into one string. For example, the same user on
                                // the same machine always gives the same string.
                                String machine = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + Runtime.getRuntime().availableProcessors();
                                // nameUUIDFromBytes hashes that string into a name-based UUID, so
                                // a given machine and user always get the same id without the raw
                                // values being sent.
                                String hwid = UUID.nameUUIDFromBytes(machine.getBytes(StandardCharsets.UTF_8)).toString();
                                // channelActive fires once the TCP connect completes, so the start
                                // packet is always the first packet written on the channel.
                                ctx.writeAndFlush(new OutboundStartConnectionPacket(ircClient.getUsername(), hwid, PROTOCOL_VERSION));
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, IRCPacket.InboundIRCPacket packet) {
                                packet.handlePacket(inboundPacketHandler);
                            }
                        })
                        .addLast("exceptions", new NetworkExceptionHandler(IRCConnection.this));
            }
        }).connect(ip, port);
        // Taken from the future straight away, so sendPacket and close have a channel even before
        // initChannel has run.
        channel = connectFuture.channel();
        // A failed connect, such as an unknown host, goes down the same exception path as the rest.
        connectFuture.addListener(future -> {
            if (!future.isSuccess()) {
                // Firing the failure into the pipeline lets the "exceptions" handler at its tail
                // receive it, just as it receives errors raised after the connect.
                connectFuture.channel().pipeline().fireExceptionCaught(future.cause());
            }
        });
    }

    public void sendPacket(IRCPacket packet) {
        channel.writeAndFlush(packet);
    }

    public void close() {
        // Cleared before the asynchronous close, so isConnected reports false as soon as this
        // method returns.
        connected = false;
        channel.close();
        eventLoopGroup.shutdownGracefully();
    }

    /**
     * Compression sits between the frame codec and the packet codec.
     */
    public void setCompression() {
        // Going inbound, a frame cut by the splitter is inflated before the decoder sees it. Going
        // outbound, the encoder's bytes are deflated before the prepender adds the length, so that
        // length counts compressed bytes.
        channel.pipeline().addAfter("prepender", "decompress", new JdkZlibDecoder(ZlibWrapper.ZLIB));
        channel.pipeline().addAfter("decompress", "compress", new JdkZlibEncoder(ZlibWrapper.ZLIB));
    }

    /**
     * Encryption sits below the frame codec, over the whole byte stream.
     */
    public void activateEncryption() {
        // Placed ahead of the splitter, decryption sees the raw stream and encryption sees the
        // prepender's output, so the length prefixes are encrypted too.
        channel.pipeline().addAfter("timeout", "decrypt", new PacketDecryptor(this));
        channel.pipeline().addAfter("decrypt", "encrypt", new PacketEncryptor(this));
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String[] getUsers() {
        return users;
    }

    public void setUsers(String[] users) {
        this.users = users;
    }

    public Consumer<String> getMessageConsumer() {
        return messageConsumer;
    }

    public void setMessageConsumer(Consumer<String> messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    public Consumer<String> getDisconnectConsumer() {
        return disconnectConsumer;
    }

    public void setDisconnectConsumer(Consumer<String> disconnectConsumer) {
        this.disconnectConsumer = disconnectConsumer;
    }

    public PacketCrypt getPacketCrypt() {
        return packetCrypt;
    }

    public IRCClient getIRCClient() {
        return ircClient;
    }
}
