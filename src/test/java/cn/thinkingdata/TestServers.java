package cn.thinkingdata;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** The local servers that servers/start.sh starts; tests that need one skip, saying why, where it is not there. */
public final class TestServers {

    private TestServers() {
    }

    /** servers/start.sh skips Kudu where kudu-binary has no build (Arm). */
    public static void assumeKudu() {
        assumeTrue(isListening(7051), "no Kudu master on 127.0.0.1:7051: kudu-binary has no build for "
                + System.getProperty("os.arch") + ", so servers/start.sh skipped Kudu");
    }

    public static boolean isListening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
