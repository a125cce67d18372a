/*
 * Holds server defaults plus the mutable caches and filter list that ServerBuilder fills at
 * startup. The class has no setters, so each setting keeps its initializer, and the getters hand
 * out the live objects, not copies.
 */
package app.core;

import java.nio.channels.AsynchronousChannelGroup;
import java.util.ArrayList;
import java.util.List;

public final class ServerConfig {

    private int port = 8080;
    private String host = "0.0.0.0";

    /**
     * Filled by ServerBuilder.setup with methods, header values and a Protocol entry.
     */
    private final StringCache<Object> valueCache = new StringCache<>();

    private final StringCache<RequestHandler> handlers = new StringCache<>();

    /**
     * Receives each HeaderName constant that ServerBuilder.setup registers.
     */
    private final StringCache<HeaderName> headerNameCache = new StringCache<>();

    private final List<Plugin<ServerContext>> filters = new ArrayList<>();
    private boolean keepAlive = true;

    private int maxHeaderSize = 8192;

    private int readBufferSize = 8192;

    /**
     * At least two workers: one CPU gives 2, eight give 8.
     */
    private int workerCount = Math.max(Runtime.getRuntime().availableProcessors(), 2);

    private int backlog = 100;

    private long idleTimeout = 60000L;

    /**
     * A long initialised to Integer.MAX_VALUE (2147483647), so the default stays within int range.
     */
    private long maxBodySize = Integer.MAX_VALUE;

    private boolean debug = false;

    private AsynchronousChannelGroup channelGroup;

    final int getMaxHeaderSize() {
        return maxHeaderSize;
    }

    final int getWorkerCount() {
        return workerCount;
    }


    protected final int getReadBufferSize() {
        return readBufferSize;
    }

    public final int getBacklog() {
        return backlog;
    }


    public final StringCache<RequestHandler> getHandlers() {
        return handlers;
    }

    public final StringCache<Object> getValueCache() {
        return valueCache;
    }

    public final StringCache<HeaderName> getHeaderNameCache() {
        return headerNameCache;
    }

    public final long getMaxBodySize() {
        return maxBodySize;
    }

    public final List<Plugin<ServerContext>> getFilters() {
        return filters;
    }

    public final AsynchronousChannelGroup getChannelGroup() {
        return channelGroup;
    }

    public final long getIdleTimeout() {
        return idleTimeout;
    }

    final boolean isKeepAlive() {
        return keepAlive;
    }

    final boolean isDebug() {
        return debug;
    }

    public final String getHost() {
        return host;
    }
}
