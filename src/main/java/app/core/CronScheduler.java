package app.core;

import java.util.concurrent.ScheduledFuture;

/**
 * 定时任务调度器
 */
public interface CronScheduler {

    /**
     * 按表达式的下一次时间调度任务，返回null表示不再有执行时间
     */
    ScheduledFuture<?> schedule(CronJob job);
}
