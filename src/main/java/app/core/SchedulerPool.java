/*
 * Runs a cron job once, at the next time its expression allows, by turning that time into a
 * millisecond delay on the scheduled executor; an expression with no later time yields null and
 * nothing is scheduled.
 */
package app.core;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池实现的定时任务调度器
 */
public class SchedulerPool extends ScheduledThreadPoolExecutor implements CronScheduler {

    public SchedulerPool(int size, NamedThreadFactory factory) {
        super(size, factory);
    }

    @Override
    public ScheduledFuture<?> schedule(CronJob job) {
        Date now = new Date();
        Date next = job.getExpression().getNextValidTimeAfter(now);
        if (next == null) {
            return null;
        }
        return schedule(job, next.getTime() - now.getTime(), TimeUnit.MILLISECONDS);
    }
}
