/*
 * Owns one asynchronous Guava event bus backed by a bounded thread pool, created by the static
 * initialiser before any method runs. Callers register subscribers and IEvent instances, which are
 * also handed to CronEventRegistry with or without a cron expression, and post events. Delivery
 * runs on pool threads, or on the posting thread when the queue is full. postDbInit packs the
 * credentials and the app's title and description into a DbInitModel for DbInitHandler.
 */
package app.core;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.velsavan.domain.App;
import com.velsavan.interfaces.IEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 事件总线工具类
 */
public final class EventBusKit {
    private static AsyncEventBus eventBus = null;
    private static ThreadPoolExecutor executor = null;

    static {
        init();
    }

    /**
     * 注册订阅者
     */
    public static void registerSubscribers() {
        // Each call adds fresh handler instances, so an event reaches every instance registered so
        // far.
        eventBus.register(new DbInitHandler());
        eventBus.register(new AutoRsyncHandler());
    }

    /**
     * 服务器事件队列数量
     */
    public static int getQueueSize() {
        return executor.getQueue().size();
    }

    /**
     * 事件总线初始
     */
    private static void init() {
        ThreadFactory factory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ZenEvent-thread-%d").build();
        // 最小2个，最大CPU核心x4
        int maxSize = Runtime.getRuntime().availableProcessors() << 2;
        executor = new ThreadPoolExecutor(
                2,
                maxSize,
                3, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(maxSize * 10),
                factory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        eventBus = new AsyncEventBus(executor);
    }

    /**
     * 注册事件
     */
    public static void registerEvent(IEvent<?> event) {
        eventBus.register(event);
        // The same event goes to the bus and to the cron registry, so it can be triggered by posts
        // and by schedule.
        CronEventRegistry.register(event);
    }

    /**
     * 注册事件
     */
    public static void registerEvent(IEvent<?> event, String cronExpression) {
        eventBus.register(event);
        CronEventRegistry.registerWithCron(event, cronExpression);
    }

    /**
     * 发送数据库被创建的事件消息
     */
    public static void postDbInit(String username, String password, App app) {
        DbInitModel dbInitModel = new DbInitModel();
        dbInitModel.setUsername(username);
        dbInitModel.setPassword(password);
        dbInitModel.setType("db");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("title", app.getTitle());
        jsonObject.addProperty("desc", app.getDesc());
        dbInitModel.setApp(jsonObject);
        eventBus.post(dbInitModel);
    }

    /**
     * 发送数据
     */
    public static void post(Object data) {
        eventBus.post(data);
    }

    /**
     * 注销订阅者
     */
    public static void unregister(Object subscriber) {
        eventBus.unregister(subscriber);
    }
}
