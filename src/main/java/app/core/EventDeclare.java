/*
 * Describes one event: its name, the concrete argument type of its execute method, an optional
 * cron schedule, and a lazily built default argument. parseOrCreate returns a fresh object parsed
 * from JSON, or that shared default when the text is empty.
 */
package app.core;

import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public final class EventDeclare {

    @Getter
    private String name;
    private Class<?> type;
    @Getter @Setter
    private String crontab;

    private Object triggerModel;

    public EventDeclare(String name, Class<?> clazz) {
        this.name = name;
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            if(!"execute".equals(method.getName())) {
                continue;
            }
            Class<?> paramType = method.getParameterTypes()[0];
            // Skips execute methods that take Object, such as the bridge for a generic execute, so
            // the concrete type is kept. If several remain, the last one returned wins; if none
            // remain, the type stays null.
            if(paramType.equals(Object.class)) {
                continue;
            }
            this.type = paramType;
        }
    }

    public Object parseOrCreate(String jsonStr) {
        if(StringKit.isEmpty(jsonStr)) {
            return getInstance();
        } else {
            return JsonKit.parse(jsonStr, this.type);
        }
    }

    /**
     * Lazily builds and caches one instance. If construction fails, the error is thrown and nothing
     * is cached, so the next call tries again.
     */
    public Object getInstance() {
        if(this.triggerModel != null) {
            return this.triggerModel;
        }
        try {
            Constructor<?> noArgs = this.type.getDeclaredConstructor();
            // Lets a private no-arg constructor be used as well.
            noArgs.setAccessible(true);
            this.triggerModel = noArgs.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return this.triggerModel;
    }

    public boolean hasNoArgConstructor() {
        // Only public constructors are checked, so this can return false for a type that
        // getInstance still builds through a non-public no-arg constructor.
        for(Constructor<?> constructor: this.type.getConstructors()) {
            Class<?>[] paramTypes = constructor.getParameterTypes();
            if(paramTypes.length == 0) {
                return true;
            }
        }
        return false;
    }

}
