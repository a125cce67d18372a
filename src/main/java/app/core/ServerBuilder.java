/*
 * Configures and starts a TcpServer from a ServerConfig, wiring a Router and BodyReader built from
 * the same config. Calling port() does all the work: it fills the config's string caches with
 * common methods, header names and header values, registers the config's plugin filters on the
 * router, then tunes and starts the server. A builder starts at most once.
 */
package app.core;

public final class ServerBuilder {

    private final Router router;
    private final ServerConfig config;
    private final BodyReader bodyReader;
    private TcpServer server;

    /**
     * Set before any startup step runs, so a second port() call throws even if the first start
     * failed.
     */
    private boolean started = false;

    private WorkerPool bufferPool;


    public ServerBuilder() {
        this(new ServerConfig());
    }

    public ServerBuilder(ServerConfig config) {
        this.config = config;
        this.router = new Router(config);
        this.bodyReader = new BodyReader(config);
    }

    public final ServerBuilder addFilter(RequestHandler filter) {
        router.addFilter(filter);
        return this;
    }

    public final ServerBuilder port(int port) {
        // Uses the config's host but the given port, not a port stored in the config.
        setup(config.getHost(), port);
        return this;
    }

    private synchronized void setup(String host, int port) {
        if (started) {
            throw new RuntimeException("server is running");
        }
        started = true;
        // One WorkerPool sized to workerCount serves as both pool arguments to setPools below.
        bufferPool = new WorkerPool(config.getWorkerCount(), false);
        // These strings and HeaderName constants are added to the caches before the server starts,
        // so they are present from the first request.
        var values = config.getValueCache();
        values.add("GET");
        values.add("POST");
        values.add(Protocol.a.getName(), Protocol.a);
        //预热请求头名称
        var headerNames = config.getHeaderNameCache();
        headerNames.add(HeaderName.k.getName(), HeaderName.k);
        headerNames.add(HeaderName.i.getName(), HeaderName.i);
        headerNames.add(HeaderName.f.getName(), HeaderName.f);
        headerNames.add(HeaderName.r.getName(), HeaderName.r);
        headerNames.add(HeaderName.l.getName(), HeaderName.l);
        headerNames.add(HeaderName.a.getName(), HeaderName.a);
        headerNames.add(HeaderName.c.getName(), HeaderName.c);
        headerNames.add(HeaderName.d.getName(), HeaderName.d);
        headerNames.add(HeaderName.b.getName(), HeaderName.b);
        headerNames.add(HeaderName.e.getName(), HeaderName.e);
        headerNames.add(HeaderName.g.getName(), HeaderName.g);
        headerNames.add(HeaderName.h.getName(), HeaderName.h);
        headerNames.add(HeaderName.j.getName(), HeaderName.j);
        headerNames.add(HeaderName.y.getName(), HeaderName.y);
        headerNames.add(HeaderName.u.getName(), HeaderName.u);
        headerNames.add(HeaderName.n.getName(), HeaderName.n);
        headerNames.add(HeaderName.p.getName(), HeaderName.p);
        headerNames.add(HeaderName.q.getName(), HeaderName.q);

        config.getValueCache().add("chunked");
        config.getValueCache().add("gzip");
        config.getValueCache().add("Upgrade");
        //keep alive
        config.getValueCache().add("Keep-Alive");
        config.getValueCache().add("keep-alive");
        //body type
        config.getValueCache().add("multipart/form-data");
        config.getValueCache().add("application/json");
        config.getValueCache().add("application/x-www-form-urlencoded");
        //返回的类型
        config.getValueCache().add("application/json; charset=utf-8");
        config.getValueCache().add("text/html; charset=utf-8");
        config.getValueCache().add("text/plain; charset=UTF-8");
        config.getValueCache().add("no-cache");
        //设置拦截器
        config.getFilters().forEach(router::addListener);
        //启动服务
        server = new TcpServer(host, port, bodyReader, router);
        server.setThreads(config.getWorkerCount())
                .setOption(false)
                .setBufferSize(config.getMaxHeaderSize())
                .setPools(bufferPool, bufferPool)
                .setBuffers(config.getReadBufferSize(), 16);
        if (!config.isDebug()) {
            server.optimize();
        }
        try {
            // Without a configured AsynchronousChannelGroup the no-argument start is used;
            // otherwise the server starts in that group.
            if (config.getChannelGroup() == null) {
                server.start();
                return;
            }
            server.start(config.getChannelGroup());
        } catch (Throwable e) {
            // Any startup failure, checked or not, becomes a RuntimeException naming the port,
            // such as "8080 port setup error", with started still true.
            throw new RuntimeException(port + " port setup error", e);
        }
    }

}
