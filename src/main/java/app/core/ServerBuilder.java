package app.core;

/**
 * Configures and starts the TCP server. Setup runs only once per builder.
 */
public final class ServerBuilder {

    private final Router router;
    private final ServerConfig config;
    private final BodyReader bodyReader;
    private TcpServer server;

    private boolean started = false;

    private WorkerPool selector;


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

    /**
     * Calling port() immediately starts the server. Filters added later reach the router, but
     * config filters have already been copied.
     */
    public final ServerBuilder port(int port) {
        setup(config.getHost(), port);
        return this;
    }

    private synchronized void setup(String host, int port) {
        // A second setup call throws. The flag is set before any work, so a failed start also
        // blocks a retry.
        if (started) {
            throw new RuntimeException("server is running");
        }
        started = true;
        selector = new WorkerPool(config.getWorkerCount(), false);
        // Registers the common method and protocol strings in the shared cache before any request
        // is handled.
        var first = config.getObjectHandlers();
        first.add("GET");
        first.add("POST");
        first.add(Protocol.a.getName(), Protocol.a);
        //预热请求头名称
        var route = config.getRouteHandlers();
        route.add(HeaderName.k.getName(), HeaderName.k);
        route.add(HeaderName.i.getName(), HeaderName.i);
        route.add(HeaderName.f.getName(), HeaderName.f);
        route.add(HeaderName.r.getName(), HeaderName.r);
        route.add(HeaderName.l.getName(), HeaderName.l);
        route.add(HeaderName.a.getName(), HeaderName.a);
        route.add(HeaderName.c.getName(), HeaderName.c);
        route.add(HeaderName.d.getName(), HeaderName.d);
        route.add(HeaderName.b.getName(), HeaderName.b);
        route.add(HeaderName.e.getName(), HeaderName.e);
        route.add(HeaderName.g.getName(), HeaderName.g);
        route.add(HeaderName.h.getName(), HeaderName.h);
        route.add(HeaderName.j.getName(), HeaderName.j);
        route.add(HeaderName.y.getName(), HeaderName.y);
        route.add(HeaderName.u.getName(), HeaderName.u);
        route.add(HeaderName.n.getName(), HeaderName.n);
        route.add(HeaderName.p.getName(), HeaderName.p);
        route.add(HeaderName.q.getName(), HeaderName.q);

        // Registers common header values: encodings, connection tokens, and request and response
        // content types.
        config.getObjectHandlers().add("chunked");
        config.getObjectHandlers().add("gzip");
        config.getObjectHandlers().add("Upgrade");
        //keep alive
        config.getObjectHandlers().add("Keep-Alive");
        config.getObjectHandlers().add("keep-alive");
        //body type
        config.getObjectHandlers().add("multipart/form-data");
        config.getObjectHandlers().add("application/json");
        config.getObjectHandlers().add("application/x-www-form-urlencoded");
        //返回的类型
        config.getObjectHandlers().add("application/json; charset=utf-8");
        config.getObjectHandlers().add("text/html; charset=utf-8");
        config.getObjectHandlers().add("text/plain; charset=UTF-8");
        config.getObjectHandlers().add("no-cache");
        //设置拦截器
        config.getFilters().forEach(router::addListener);
        //启动服务
        server = new TcpServer(host, port, bodyReader, router);
        server.setThreads(config.getWorkerCount())
                .setOption(false)
                .setBufferSize(config.getMaxHeaderSize())
                .setPools(selector, selector)
                .setBuffers(config.getReadBufferSize(), 16);
        // optimize() is skipped in debug mode.
        if (!config.isDebug()) {
            server.optimize();
        }
        try {
            // Starts on the default group unless a channel group has been supplied.
            if (config.getChannelGroup() == null) {
                server.start();
                return;
            }
            server.start(config.getChannelGroup());
        } catch (Throwable e) {
            // Startup failures are rethrown unchecked, with the port in the message.
            throw new RuntimeException(port + " port setup error", e);
        }
    }

}
