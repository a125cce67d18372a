/*
 * Threads are named prefix-1, prefix-2 and so on from a counter owned by this factory, and are
 * daemon threads, so they never keep the JVM alive.
 */
package app.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称前缀编号的守护线程工厂
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
