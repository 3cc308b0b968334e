package me.dustin.irc.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import me.dustin.irc.IRCClient;

/**
 * Connects to the host, port and name given on the command line, prints what the server sends,
 * sends each typed line and disconnects at the end of the input.
 */
public class ChatExample {
    public static void main(String[] args) throws IOException {
        IRCClient client = new IRCClient(args[2]);
        client.setMessageConsumer(System.out::println);
        client.setDisconnectConsumer(reason -> System.out.println("Disconnected: " + reason));
        client.connect(args[0], Integer.parseInt(args[1]));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            client.sendMessage(line);
        }
        client.disconnect();
    }
}
