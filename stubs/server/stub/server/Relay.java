// Stand-in for the app's relay server (part of StubServer): each peer opens TCP and writes its
// relay session id and '\n'; the first two open connections with the same id are paired and bytes
// are copied both ways untouched; when either side closes, the other is closed too.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
    private final Map<String, Pipe> waiting = new HashMap<String, Pipe>();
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

    /** A connection and where its bytes go: kept in early until its peer arrives. */
    private static final class Pipe {
        final Socket socket;
        final ByteArrayOutputStream early = new ByteArrayOutputStream();
        Socket peer;

        Pipe(Socket socket) {
            this.socket = socket;
        }
    }

    private void pair(Socket socket) {
        Pipe self = new Pipe(socket);
        String id;
        try {
            id = readIdLine(socket.getInputStream());
        } catch (IOException e) {
            close(socket);
            return;
        }
        Pipe first;
        synchronized (waiting) {
            first = waiting.remove(id);
            if (first == null) {
                waiting.put(id, self);
            }
        }
        if (first != null) {
            self.peer = first.socket;
            synchronized (first) {
                first.peer = socket;
                try {
                    first.early.writeTo(socket.getOutputStream());
                } catch (IOException e) {
                    close(socket);
                }
            }
        }
        System.out.println("relay " + id + (first == null ? " waiting" : " paired"));
        pump(id, self);
    }

    /** Copies from one side to its peer until either goes away, then closes both. */
    private void pump(String id, Pipe from) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.socket.getInputStream();
            for (int n; (n = in.read(buffer)) > 0;) {
                synchronized (from) {
                    if (from.peer == null) {
                        from.early.write(buffer, 0, n);
                    } else {
                        from.peer.getOutputStream().write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // either side went away
        } finally {
            synchronized (waiting) {
                waiting.remove(id, from);
            }
            close(from.socket);
            synchronized (from) {
                if (from.peer != null) {
                    close(from.peer);
                }
            }
        }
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

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
