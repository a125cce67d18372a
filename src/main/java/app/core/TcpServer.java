/*
 * Runs an accept loop and one read loop per connection. Each accepted socket gets a Session with a
 * pooled buffer, an idle watch and a pending read; when a read completes, its bytes are appended
 * and process runs. process decodes every complete request held, sends each through the router and
 * writes its buffered response; after an upgrade, later bytes go to the WebSocket decoder or are
 * discarded for an event stream. Reading continues only while process returns true; otherwise end
 * closes the session and returns its buffer to the pool.
 */
package app.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

/**
 * HTTP server on NIO.2 asynchronous sockets: accepts connections, reads and decodes requests,
 * dispatches them through the router, and keeps connections alive between requests.
 */
@Slf4j
public final class TcpServer {
    private final String host;
    private final int port;
    private final BodyReader reader;
    final Router router;
    private int threads = 2;
    private int bufferSize = 8192;
    WorkerPool readPool = new WorkerPool(16, false);
    WorkerPool writePool = readPool;
    int writeSize = 8192;
    private boolean noDelay;
    private AsynchronousServerSocketChannel server;

    /**
     * A single handler serves every connection; the attachment carries the Session that the read
     * belongs to.
     */
    private final CompletionHandler<Integer, Session> readHandler = new CompletionHandler<>() {
        @Override
        public void completed(Integer n, Session session) {
            boolean more = false;
            try {
                // A negative count means the client closed its side, so more stays false and the
                // session ends.
                if (n >= 0) {
                    session.lastActive = System.currentTimeMillis();
                    router.dispatchPreHandle(session, n);
                    session.append();
                    more = process(session);
                }
            } catch (Throwable e) {
                log.warn("connection error", e);
            }
            if (more) {
                // A new read is issued only after the previous one is fully processed, so each
                // session has at most one read pending.
                session.channel.read(session.buffer, session, this);
            } else {
                end(session);
            }
        }

        @Override
        public void failed(Throwable e, Session session) {
            end(session);
        }
    };

    public TcpServer(String host, int port, BodyReader reader, Router router) {
        this.host = host;
        this.port = port;
        this.reader = reader;
        this.router = router;
    }

    public TcpServer setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public TcpServer setOption(boolean banner) {
        return this;
    }

    /**
     * Read buffer size of each connection.
     */
    public TcpServer setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public TcpServer setPools(WorkerPool readPool, WorkerPool writePool) {
        this.readPool = readPool;
        this.writePool = writePool;
        return this;
    }

    /**
     * Size of the write buffer; writes wait for the socket, so count is not needed.
     */
    public void setBuffers(int size, int count) {
        this.writeSize = size;
    }

    /**
     * Sends small writes at once (TCP_NODELAY).
     */
    public void optimize() {
        noDelay = true;
    }

    /**
     * Starts on a group of non-daemon threads, which keep the JVM running.
     */
    public void start() throws IOException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "http-worker");
            t.setDaemon(false);
            return t;
        });
        pool.prestartAllCoreThreads();
        start(AsynchronousChannelGroup.withThreadPool(pool));
    }

    public void start(AsynchronousChannelGroup group) throws IOException {
        server = AsynchronousServerSocketChannel.open(group).bind(new InetSocketAddress(host, port), router.config.getBacklog());
        accept();
    }

    private void accept() {
        server.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {
            @Override
            public void completed(AsynchronousSocketChannel channel, Void v) {
                // The next accept is posted before this channel is handled, so new clients are not
                // held up while open runs.
                accept();
                open(channel);
            }

            @Override
            public void failed(Throwable e, Void v) {
                // Once the server channel is closed, accept is not re-armed, and the loop ends.
                if (server.isOpen()) {
                    accept();
                }
            }
        });
    }

    private void open(AsynchronousSocketChannel accepted) {
        // The router can refuse a connection by returning null, which closes the accepted socket,
        // or can hand back a different channel to use.
        AsynchronousSocketChannel channel = router.filterChannel(accepted);
        try {
            if (channel == null) {
                accepted.close();
                return;
            }
            if (noDelay) {
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            }
        } catch (IOException e) {
            return;
        }
        // The idle watch is armed before the first read, so a client that never sends anything
        // still times out.
        Session session = new Session(this, channel, readPool.take(bufferSize));
        router.dispatchOpen(session);
        router.watch(session);
        channel.read(session.buffer, session, readHandler);
    }

    private void end(Session session) {
        session.close();
        readPool.give(session.buffer);
    }

    /**
     * Decodes and handles every complete request read so far; false ends the connection.
     */
    private boolean process(Session session) throws IOException {
        // The loop stops as soon as a request upgrades the connection, so bytes after the upgrade
        // are never parsed as HTTP.
        while (session.ws == null && session.sse == null) {
            Request request;
            try {
                // Null means the data holds no complete request yet; decoding resumes after the
                // next read appends more.
                if ((request = reader.decode(session)) == null) {
                    break;
                }
            } catch (RuntimeException e) {
                // A decode failure sends a 400 with keep-alive off and ends the connection.
                Response bad = new Response(session, false);
                bad.setHeaders(HttpConstants.BAD_REQUEST);
                bad.finish();
                return false;
            }
            Response response = new Response(session, request.keepAlive);
            ServerContext context = new ServerContext(session, request, response);
            // The context is kept for onIdle, and busy stops the idle timer from closing the
            // session while the router is still running.
            session.context = context;
            session.busy = true;
            try {
                router.dispatchRequest(request, context);
            } catch (Throwable e) {
                router.dispatchError(request, response, e);
            } finally {
                session.busy = false;
            }
            // An upgraded response is already committed, so finish is skipped and keep-alive no
            // longer decides whether the connection stays open.
            if (session.ws == null && session.sse == null) {
                response.finish();
                if (!request.keepAlive) {
                    return false;
                }
            }
            if (session.isClosed()) {
                return false;
            }
        }
        if (session.ws != null) {
            // Frames that arrived in the same read as the upgrade request are decoded right away.
            session.ws.decode();
        } else if (session.sse != null) {
            // Bytes sent on an event stream are ignored.
            session.size = 0;
        }
        return !session.isClosed();
    }
}
