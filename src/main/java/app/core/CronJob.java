/*
 * A run posts event.getInstance() and then asks the holder's scheduler for the next run, so a
 * scheduler must be set before the job first fires.
 */
package app.core;

import java.util.concurrent.ScheduledFuture;

import org.quartz.CronExpression;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 定时任务：到点发送事件，然后调度下一次
 */
@Slf4j
public class CronJob implements Runnable {

    @Getter
    private final String name;
    @Getter
    private final CronExpression expression;
    private final EventDeclare event;
    @Setter
    private volatile ScheduledFuture<?> task;
    private volatile boolean cancelled = false;

    public CronJob(String name, CronExpression expression, EventDeclare event) {
        this.name = name;
        this.expression = expression;
        this.event = event;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        try {
            EventBusKit.post(event.getInstance());
        } catch (Exception e) {
            log.error(name + "定时任务执行失败", e);
        }
        if (!cancelled) {
            task = CronHolder.getScheduler().schedule(this);
        }
    }

    public void cancel() {
        // The flag is set first so a run that reaches the check afterwards does not reschedule;
        // cancel(false) lets a post already running finish.
        cancelled = true;
        if (task != null) {
            task.cancel(false);
        }
    }
}
