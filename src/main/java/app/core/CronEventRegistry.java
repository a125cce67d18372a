/*
 * Keeps an in-memory list of event types and turns them into cron jobs. register and
 * registerWithCron record each event under its simple class name, with a cron taken from a Crontab
 * annotation or from the argument. getEventList merges that list with the saved "events" config
 * the first time it is called and caches the result. Events registered later are missing from that
 * cache. startScheduler creates the scheduler when absent and schedules each listed event that has
 * a cron. saveEvent validates a new expression, saves the list and reschedules the job, while
 * triggerEvent posts an event instance to the event bus on demand.
 */
package app.core;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.Crontab;
import com.velsavan.domain.ZenUser;
import com.velsavan.interfaces.IEvent;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;

import lombok.extern.slf4j.Slf4j;

/**
 * 定时任务事件工具类
 *
 */
@Slf4j
public class CronEventRegistry {

    /**
     * 定时任务事件列表
     */
    private static final List<EventDeclare> registeredEvents = new ArrayList<>();

    /**
     * 定义的事件列表 + 已保存的定时任务配置
     */
    private static List<Map<String, Object>> eventCache = null;

    /**
     * 注册事件
     * @param event 事件
     */
    public static void register(IEvent<?> event) {
        Class<?> cls = event.getClass();
        // The simple name is the key everywhere. Two classes with the same simple name collide,
        // and lookups stop at the first one registered.
        String name = cls.getSimpleName();
        EventDeclare hold = new EventDeclare(name, cls);
        Crontab cron = cls.getAnnotation(Crontab.class);
        if (cron != null) {
            hold.setCrontab(cron.value());
        }
        registeredEvents.add(hold);
    }

    /**
     * 注册事件
     * @param event 事件
     * @param cron 定时任务表达式
     */
    public static void registerWithCron(IEvent<?> event, String cron) {
        Class<?> cls = event.getClass();
        String name = cls.getSimpleName();
        EventDeclare hold = new EventDeclare(name, cls);
        // A null cron leaves the event unscheduled unless a saved config supplies one.
        if (cron != null) {
            hold.setCrontab(cron);
        }
        registeredEvents.add(hold);
    }

    /**
     * 初始化任务
     */
    public static void startScheduler() {
        // Without a database pool this returns before creating a scheduler or loading the saved
        // config.
        if (DbConnection.getPool() == null) {
            return;
        }
        if (CronHolder.getScheduler() == null) {
            // The scheduler is created only when absent, so repeated calls reuse it.
            CronHolder.setScheduler(new SchedulerPool(2, new NamedThreadFactory("ZenCrontab")));
        }
        for (Map<String, Object> item: getEventList()) {
            if (item.containsKey("cron")) {
                String cron = item.get("cron").toString();
                scheduleJob(item.get("name").toString(), cron);
            }
        }
    }

    /**
     * 手工触发事件
     * @param name 事件名
     * @param param 入参(JSON格式)
     * @param user 调用者信息
     */
    public static boolean triggerEvent(String name, String param, ZenUser user) {
        if (StringKit.isEmpty(name)) {
            return false;
        }
        for (EventDeclare hold: registeredEvents) {
            if (hold.getName().equals(name)) {
                // Events without a no-arg constructor cannot be triggered. The JSON param goes to
                // parseOrCreate to build the instance that is posted.
                if (!hold.hasNoArgConstructor()) {
                    return false;
                }
                EventBusKit.post(hold.parseOrCreate(param));
                // user is dereferenced here, so it must not be null.
                log.info(user.getNick() + "[" + user.getId() + "]手工执行了事件" + name);
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有事件列表
     */
    public static List<Map<String, Object>> getEventList() {
        if (eventCache != null) {
            return eventCache;
        }
        String json = ConfigStore.loadConfig("events");
        eventCache = new ArrayList<>();
        List<Map<String, Object>> saved = null;
        if (json != null) {
            saved = JsonKit.parseAsListMap(json);
        }
        if (saved == null) {
            saved = new ArrayList<>();
        }
        for (EventDeclare hold: registeredEvents) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", hold.getName());
            Map<String, Object> savedItem = findEventConfig(hold.getName(), saved);
            // A cron from the annotation or from registration wins over the saved one, and then
            // the saved desc is dropped as well. Saved cron and desc are used only when the event
            // has none of its own.
            if (StringKit.isNotEmpty(hold.getCrontab())) {
                item.put("cron", hold.getCrontab());
            } else if (savedItem != null) {
                if (savedItem.containsKey("cron")) {
                    item.put("cron", savedItem.get("cron"));
                }
                if (savedItem.containsKey("desc")) {
                    item.put("desc", savedItem.get("desc"));
                }
            }
            eventCache.add(item);
        }
        return eventCache;
    }

    /**
     * 更新任务项
     */
    public static ZenResult saveEvent(ZenData param) {
        // name must not be null, because it is compared with equals below.
        String name = param.get("name");
        String cron = param.get("cron");
        // 先校验表达式，格式错误时不保存也不取消原任务
        try {
            if (StringKit.isNotEmpty(cron)) {
                new CronExpression(cron);
            }
        } catch (ParseException e) {
            return ZenResult.fail(name + "任务表达式格式错误");
        }
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        item.put("cron", cron);
        item.put("desc", param.get("desc"));
        List<Map<String, Object>> list = getEventList();
        // Replaces the matching cached entry in place, so the cache and the saved config stay in
        // step. An unknown name leaves the list unchanged, and scheduleJob then finds no event to
        // schedule.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> value = list.get(i);
            if (name.equals(value.get("name"))) {
                list.set(i, item);
                break;
            }
        }
        // The whole list is written as the events config, including entries that have no cron.
        ConfigStore.saveConfig("events", JsonKit.stringify(list));
        // 更新表达式
        CronHolder.cancel(name);
        // The old job is cancelled first, so an empty cron just removes the job and a new cron
        // never runs beside the old one.
        scheduleJob(name, cron);
        return ZenResult.success();
    }

    private static void scheduleJob(String name, String cron) {
        if (StringKit.isEmpty(cron)) {
            return;
        }
        // Relies on a scheduler already created by startScheduler.
        CronScheduler scheduler = CronHolder.getScheduler();
        try {
            // 获取任务表达式
            CronExpression expression = new CronExpression(cron);
            for (EventDeclare hold: registeredEvents) {
                if (hold.getName().equals(name)) {
                    if (!hold.hasNoArgConstructor()) {
                        return;
                    }
                    // Each job gets its own copy of the parsed expression.
                    CronJob job = new CronJob(name, new CronExpression(expression), hold);
                    // 调度调用的job
                    job.setTask(scheduler.schedule(job));
                    // The job carries the handle returned by schedule and is registered with
                    // CronHolder, which saveEvent asks to cancel by name.
                    CronHolder.addJob(job);
                    break;
                }
            }
        } catch (ParseException e) {
            // saveEvent validates the same expression first, so this is reached only from
            // startScheduler, with an annotated, registered or saved cron that does not parse.
            throw new RuntimeException(name + "任务表达式格式错误");
        }
    }

    /**
     * Linear search that returns the first saved entry with this name, or null.
     */
    private static Map<String, Object> findEventConfig(String name, List<Map<String, Object>> saved) {
        for (Map<String, Object> item: saved) {
            if (name.equals(item.get("name"))) {
                return item;
            }
        }
        return null;
    }
}
