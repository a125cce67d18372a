/*
 * Runs delayed tasks that repeat on one background daemon thread. newTimeout may be called from
 * any thread: it wraps the runnable so that it queues itself again after each run, then adds it to
 * the newTasks queue. On each tick the timer thread first calls remove on every timeout waiting in
 * expiredTasks. It then places new timeouts into buckets and lets the current bucket expire what
 * is due. Only the timer thread touches the buckets and tick, and the concurrent queues hand
 * timeouts over between threads.
 */
package app.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single-thread timer with a wheel of 512 buckets, each tick 100 ms, so one turn covers about
 * 51.2 s. Longer delays stay in their bucket until a later turn reaches their deadline.
 */
public class HashedWheelTimer implements Runnable {
    private final TimerBucket[] wheel;
    private final long tickDuration;
    private final int wheelMask;
    private final Queue<Timeout> newTasks = new ConcurrentLinkedQueue<>();

    final Queue<Timeout> expiredTasks = new ConcurrentLinkedQueue<>();

    final AtomicLong pendingCount = new AtomicLong(0L);
    volatile long startTime;
    private long tick;

    private boolean running = true;

    /**
     * Creating the shared instance starts its thread, and because the thread is a daemon it does
     * not keep the JVM alive.
     */
    public final static HashedWheelTimer defaultTimer = new HashedWheelTimer(r -> {
        Thread t = new Thread(r, "defaultHashedWheelTimer");
        t.setDaemon(true);
        return t;
    });

    private HashedWheelTimer(ThreadFactory threadFactory) {
        this(threadFactory, 100, 512);
    }

    /**
     * The wheel size and tick length are fixed at 512 and 100 ms, so wheelMask is 511 and tick &
     * wheelMask equals tick % 512. The thread is started as the constructor's last step.
     */
    private HashedWheelTimer(final ThreadFactory threadFactory, final long tickDuration, final int ticksPerWheel) {
        final TimerBucket[] wheel = new TimerBucket[512];
        for (int i = 0; i < wheel.length; i++) {
            wheel[i] = new TimerBucket();
        }
        this.wheel = wheel;
        this.wheelMask = wheel.length - 1;

        this.tickDuration = 100;

        threadFactory.newThread(this).start();
    }


    /**
     * The delay counts from this call, and the same delay separates later runs, so 2 SECONDS means
     * now + 2000 ms and again 2000 ms after each run. A deadline that is not positive throws
     * IllegalArgumentException.
     */
    public final Timeout newTimeout(Runnable runnable, long delay, TimeUnit unit) {
        final long deadline = System.currentTimeMillis() + unit.toMillis(delay);
        if (deadline <= 0) {
            throw new IllegalArgumentException();
        }
        final Timeout timeout = new Timeout(this, runnable, deadline);
        // after every run, even a failed one, the task is scheduled again unless it was cancelled
        timeout.task = () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                if (!timeout.isCancelled()) {
                    timeout.deadline = System.currentTimeMillis() + unit.toMillis(delay);
                    // Bucket links and remaining rounds are cleared so the timeout can be placed
                    // again as if it were new.
                    timeout.bucket = null;
                    timeout.next = null;
                    timeout.prev = null;
                    timeout.remainingRounds = 0;
                    pendingCount.incrementAndGet();
                    newTasks.add(timeout);

                }
                throw e;
            }

            if (!timeout.isCancelled()) {
                timeout.deadline = System.currentTimeMillis() + unit.toMillis(delay);
                timeout.bucket = null;
                timeout.next = null;
                timeout.prev = null;
                timeout.remainingRounds = 0;
                pendingCount.incrementAndGet();
                newTasks.add(timeout);
            }
        };

        pendingCount.incrementAndGet();
        newTasks.add(timeout);

        return timeout;
    }

    @Override
    public void run() {
        // startTime anchors every tick boundary: tick n ends at startTime + 100 * (n + 1) ms.
        startTime = System.currentTimeMillis();
        while (running) {
            long deadline = waitForNextTick();
            Timeout timeout;
            while ((timeout = expiredTasks.poll()) != null) {
                timeout.remove();
            }
            int newTaskCount = 0;
            // At most 100000 new timeouts are placed per tick, so a burst cannot hold up a tick;
            // the rest wait for the following ticks.
            while (newTaskCount++ < 100000 &&
                    (timeout = newTasks.poll()) != null) {

                // A timeout whose state() is 1 is discarded here without being placed.
                if (timeout.state() == 1) {
                    continue;
                }

                // The slot is the number of ticks from startTime to the deadline, raised to the
                // current tick if the deadline is already late, then masked. A deadline of
                // startTime + 60000 placed at tick 10 gives 600, and 600 & 511 = 88.
                int index = (int) (Math.max((timeout.deadline - startTime) / tickDuration, tick) & wheelMask);

                wheel[index].addTimeout(timeout);
            }


            // Only the current tick's bucket is expired, using the actual wake-up time.
            wheel[(int) (tick & wheelMask)].expireTimeouts(deadline, tickDuration);

            tick++;
        }
    }

    /**
     * Sleeps until the end of the current tick and returns the clock time seen then, which is
     * later than the boundary if the thread woke late. An interrupt becomes a RuntimeException,
     * which ends the timer thread.
     */
    private long waitForNextTick() {
        long deadline = startTime + (tickDuration * (tick + 1));
        for (; ; ) {
            final long currentTime = System.currentTimeMillis();
            final long sleepTime = deadline - currentTime;
            if (sleepTime <= 0) {
                return currentTime;
            } else {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
