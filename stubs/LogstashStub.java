// Stand-in for Logstash's TCP input, which can't be had here; it is not Logstash. It listens on
// 127.0.0.1 at the port given on its command line, takes one connection after another and prints
// each line it receives.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LogstashStub {

    public static void main(final String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while ( true ) {
                try (Socket socket = server.accept();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        System.out.println(line);
                    }
                } catch (IOException e) {
                    System.err.println("Connection ended: " + e);
                }
            }
        }
    }
}
