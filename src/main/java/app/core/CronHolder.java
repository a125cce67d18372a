/*
 * Keeps one scheduler and the jobs by name; adding a job under an existing name cancels the old
 * one, and cancel() both removes and stops a job.
 */
package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 定时任务调度器及已调度任务的持有者
 */
public class CronHolder {

    private static CronScheduler scheduler = null;
    private static final Map<String, CronJob> jobs = new ConcurrentHashMap<>();

    public static CronScheduler getScheduler() {
        return scheduler;
    }

    public static void setScheduler(CronScheduler cronScheduler) {
        scheduler = cronScheduler;
    }

    /**
     * Only records the job; scheduling it is left to the caller.
     */
    public static void addJob(CronJob job) {
        CronJob old = jobs.put(job.getName(), job);
        if (old != null) {
            old.cancel();
        }
    }

    public static void cancel(String name) {
        CronJob job = jobs.remove(name);
        if (job != null) {
            job.cancel();
        }
    }
}
