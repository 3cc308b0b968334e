/*
 * Serves the client's protocol on a single event loop thread, so the online map, the bans and the
 * sessions are only touched from that thread. Each accepted channel gets a Session that reads the
 * packet id of each frame. A start packet gets the RSA key and a random token; a correct encrypted
 * reply adds zlib and an AES stream cipher, settles a free name and broadcasts the user list.
 * Later ids cover disconnect, heartbeat replies, admin login, admin commands and chat, and a timer
 * sends heartbeats to every online session.
 */
package me.dustin.irc.stub;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.dustin.irc.network.packet.IRCPacket;
import me.dustin.irc.network.pipeline.OutboundPacketEncoderHandler;
import me.dustin.irc.network.pipeline.PacketByteBuf;

/**
 * Stand-in for the chat server, which can't be had: a small working replacement that follows
 * shared/protocol.md, for running and testing the client. Arguments: port, admin name, admin
 * password, heartbeat interval in milliseconds (default 10000). All its work runs on one thread.
 */
public class ChatServer {
    private final int port;
    private final String adminName, adminPassword;
    private final long heartbeatMillis;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> online = new LinkedHashMap<>();
    private final Map<String, String> bans = new HashMap<>();
    private final KeyPair keyPair;

    public ChatServer(int port, String adminName, String adminPassword, long heartbeatMillis) throws GeneralSecurityException {
        this.port = port;
        this.adminName = adminName;
        this.adminPassword = adminPassword;
        this.heartbeatMillis = heartbeatMillis;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        new ChatServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null,
                args.length > 3 ? Long.parseLong(args[3]) : 10000).start();
    }

    /**
     * Binds 127.0.0.1 and every other address on the port, and returns the port bound.
     */
    public int start() throws InterruptedException {
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                channel.pipeline()
                        .addLast("splitter", new ProtobufVarint32FrameDecoder())
                        .addLast("prepender", new ProtobufVarint32LengthFieldPrepender())
                        .addLast("encoder", new OutboundPacketEncoderHandler())
                        .addLast("session", new Session());
            }
        }).bind(port).sync().channel();
        group.scheduleAtFixedRate(() -> online.values().forEach(Session::heartbeat), heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
        int boundPort = ((InetSocketAddress) server.localAddress()).getPort();
        log("listening on port " + boundPort + (adminName == null ? ", no admin account" : ", admin account " + adminName));
        return boundPort;
    }

    public void stop() {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    protected void log(String line) {
        System.out.println(line);
    }

    private static IRCPacket packet(int id, Consumer<PacketByteBuf> body) {
        return new IRCPacket(id) {
            @Override
            public void writePacket(PacketByteBuf buf) {
                body.accept(buf);
            }
        };
    }

    private void broadcast(IRCPacket packet) {
        online.values().forEach(session -> session.channel.writeAndFlush(packet));
    }

    private void sendUserList() {
        String[] names = online.keySet().toArray(new String[0]);
        broadcast(packet(11, buf -> {
            buf.writeInt(names.length);
            Arrays.stream(names).forEach(buf::writeString);
        }));
    }

    private class Session extends SimpleChannelInboundHandler<ByteBuf> {
        private Channel channel;
        private String name;
        private byte[] token;
        private boolean admin;
        private int heartbeatId;
        private long mutedUntil;
        private String muteReason;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            channel = ctx.channel();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws GeneralSecurityException {
            PacketByteBuf buf = new PacketByteBuf(msg);
            int id = buf.readVarInt();
            if (id == 0) {
                name = buf.readString();
                log("start connection from " + name + ", hwid " + buf.readString() + ", version " + buf.readInt());
                if (bans.containsKey(name)) {
                    log(name + " is banned");
                    channel.writeAndFlush(disconnect("Banned: " + bans.get(name))).addListener(ChannelFutureListener.CLOSE);
                    return;
                }
                token = new byte[4];
                random.nextBytes(token);
                byte[] publicKey = keyPair.getPublic().getEncoded();
                channel.writeAndFlush(packet(1, out -> {
                    out.writeInt(publicKey.length);
                    out.writeBytes(publicKey);
                    out.writeInt(token.length);
                    out.writeBytes(token);
                }));
            } else if (id == 1) {
                byte[] secret = rsaDecrypt(readArray(buf));
                if (!Arrays.equals(token, rsaDecrypt(readArray(buf)))) {
                    log("wrong token from " + name);
                    channel.close();
                    return;
                }
                channel.pipeline().addAfter("prepender", "decompress", new JdkZlibDecoder(ZlibWrapper.ZLIB));
                channel.pipeline().addAfter("decompress", "compress", new JdkZlibEncoder(ZlibWrapper.ZLIB));
                channel.pipeline().addFirst("crypt", new StreamCipher(secret));
                String requested = name;
                for (int number = 1; online.containsKey(name); number++) {
                    name = requested + number;
                }
                online.put(name, this);
                log(name + " joined");
                channel.writeAndFlush(packet(4, out -> out.writeString(name)));
                sendUserList();
            } else if (id == 2) {
                log(name + " disconnected: " + buf.readString());
                channel.close();
            } else if (id == 3) {
                int reply = buf.readVarInt();
                if (reply == heartbeatId) {
                    log(name + " answered heartbeat " + reply);
                }
            } else if (id == 4) {
                String username = buf.readString();
                admin = username.equals(adminName) && buf.readString().equals(adminPassword);
                log(name + " logged in as " + username + ": " + admin);
                message(admin ? "Logged in as admin" : "Login failed");
            } else if (id >= 5 && id <= 8) {
                handleAdminPacket(id, buf);
            } else if (id == 9) {
                String text = buf.readString();
                if (System.currentTimeMillis() < mutedUntil) {
                    log(name + " is muted: " + text);
                    message("You are muted: " + muteReason);
                } else {
                    log(name + ": " + text);
                    broadcast(packet(10, out -> out.writeString(name + ": " + text)));
                }
            }
        }

        private void handleAdminPacket(int id, PacketByteBuf buf) {
            String username = buf.readString();
            if (!admin) {
                log(name + " is not an admin, refused packet " + id);
                message("You are not an admin");
                return;
            }
            String reason = id == 7 ? null : buf.readString();
            if (id == 5) {
                bans.put(username, reason);
            }
            Session target = online.get(username);
            log(name + " " + new String[] {"bans", "kicks", "grants admin to", "mutes"}[id - 5] + " " + username + (reason == null ? "" : ": " + reason));
            if (target == null) {
                if (id != 5) {
                    message("No user named " + username);
                }
            } else if (id == 5 || id == 6) {
                target.channel.writeAndFlush(disconnect((id == 5 ? "Banned: " : "Kicked: ") + reason)).addListener(ChannelFutureListener.CLOSE);
            } else if (id == 7) {
                target.admin = true;
                target.message("You are now an admin");
            } else {
                target.mutedUntil = System.currentTimeMillis() + buf.readLong();
                target.muteReason = reason;
                target.message("You are muted: " + reason);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (name != null && online.get(name) == this) {
                online.remove(name);
                log(name + " left");
                sendUserList();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log("closing " + name + ": " + cause);
            ctx.close();
        }

        private void heartbeat() {
            heartbeatId = random.nextInt();
            channel.writeAndFlush(packet(3, out -> out.writeVarInt(heartbeatId)));
        }

        private void message(String text) {
            channel.writeAndFlush(packet(10, out -> out.writeString(text)));
        }

        private IRCPacket disconnect(String reason) {
            return packet(2, out -> out.writeString(reason));
        }

        private byte[] readArray(PacketByteBuf buf) {
            byte[] bytes = new byte[buf.readInt()];
            buf.readBytes(bytes);
            return bytes;
        }

        private byte[] rsaDecrypt(byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(data);
        }
    }

    /**
     * AES/CFB8 with the client's secret as key and IV, one cipher each way, over the whole stream.
     */
    private static class StreamCipher extends ChannelDuplexHandler {
        private final Cipher decrypt, encrypt;

        StreamCipher(byte[] secret) throws GeneralSecurityException {
            decrypt = Cipher.getInstance("AES/CFB8/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(secret));
            encrypt = Cipher.getInstance("AES/CFB8/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(secret));
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ctx.fireChannelRead(update(decrypt, (ByteBuf) msg));
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            ctx.write(update(encrypt, (ByteBuf) msg), promise);
        }

        private static ByteBuf update(Cipher cipher, ByteBuf msg) {
            byte[] bytes = new byte[msg.readableBytes()];
            msg.readBytes(bytes);
            msg.release();
            return Unpooled.wrappedBuffer(cipher.update(bytes));
        }
    }
}
