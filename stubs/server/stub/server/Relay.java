// Stand-in for the app's relay server (part of StubServer): each peer opens TCP and writes its
// relay session id and '\n'; the first two connections with the same id are paired and bytes are
// copied both ways untouched; when either side closes, the other is closed too.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Relay {
    private static final int MAX_ID_LINE = 1024;

    private final ServerSocket server;
    private final Map<String, Socket> waiting = new HashMap<String, Socket>();
    private final Set<Socket> open = new HashSet<Socket>();

    Relay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon("relay-accept", new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        close(server);
        synchronized (open) {
            for (Socket socket : new ArrayList<Socket>(open)) {
                close(socket);
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = server.accept();
                synchronized (open) {
                    open.add(socket);
                }
                daemon("relay-pair", new Runnable() {
                    @Override
                    public void run() {
                        pair(socket);
                    }
                });
            }
        } catch (IOException closed) {
            // stop() closed the server socket
        }
    }

    private void pair(Socket socket) {
        try {
            String id = readIdLine(socket.getInputStream());
            Socket peer;
            synchronized (waiting) {
                peer = waiting.remove(id);
                if (peer == null) {
                    waiting.put(id, socket);
                    System.out.println("relay " + id + " waiting");
                    return;
                }
            }
            System.out.println("relay " + id + " paired");
            copy(socket, peer);
            copy(peer, socket);
        } catch (IOException e) {
            close(socket);
        }
    }

    private void copy(final Socket from, final Socket to) {
        daemon("relay-copy", new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16384];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // either side went away
                } finally {
                    close(from);
                    close(to);
                }
            }
        });
    }

    /** Reads byte by byte, so nothing after the id line is taken from the stream. */
    private static String readIdLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0 || line.size() >= MAX_ID_LINE) {
                throw new IOException("no relay session id line");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (closeable instanceof Socket) {
            synchronized (open) {
                open.remove(closeable);
            }
        }
    }

    static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
