/*
 * Collects classes by name from scan() or addClass() and ready objects from addBean(). build()
 * then creates each class with its no-argument constructor and fills @Inject fields from the
 * resulting beans. Scanning handles two kinds at once without waiting for build(): event classes
 * are created and registered with EventBusKit, and @ZenHook hooks with OptimizeKit.
 * getController() finds scanned controllers only after build() has run.
 */
package app.core;

import com.velsavan.ZenController;
import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.Component;
import com.velsavan.annotation.Inject;
import com.velsavan.annotation.ZenHook;
import com.velsavan.interfaces.IEvent;
import com.velsavan.interfaces.IHook;
import com.velsavan.kit.OptimizeKit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * 组件容器：控制器和Bean按名称登记，build时实例化并注入
 */
public final class ContainerBuilder {
    /**
     * Both maps key by name, so a later entry with the same name replaces an earlier one, and
     * build() overwrites added beans that share a class name.
     */
    private final Map<String, Object> beans = new HashMap<>();
    private final Map<String, Class<?>> classes = new HashMap<>();

    public void addBean(String name, Object bean) {
        beans.put(name, bean);
    }

    public void addClass(String name, Class<?> clazz) {
        classes.put(name, clazz);
    }

    public ZenController getController(String name) {
        Object bean = beans.get(name);
        return bean instanceof ZenController ? (ZenController) bean : null;
    }

    /**
     * 扫描包下的类（目录或jar）：控制器、@Component、@ZenHook钩子和事件
     */
    public void scan(String pkg) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String dir = pkg.replace('.', '/');
        for (URL url : Collections.list(loader.getResources(dir))) {
            URI uri = url.toURI();
            // Jar URLs are opened as a zip file system, which the finally block closes after the
            // walk.
            FileSystem fs = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Map.of()) : null;
            Path root = fs == null ? Paths.get(uri) : fs.getPath(dir);
            try (Stream<Path> files = Files.walk(root)) {
                // Files.walk also descends into subdirectories, so classes in subpackages are
                // registered under their dotted relative names.
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (name.endsWith(".class")) {
                        name = name.substring(0, name.length() - 6).replace(file.getFileSystem().getSeparator(), ".");
                        // initialize=false loads the class without running its static
                        // initializers.
                        register(Class.forName(pkg + "." + name, false, loader));
                    }
                }
            } finally {
                if (fs != null) {
                    fs.close();
                }
            }
        }
    }

    /**
     * Same keys as the generated preload: controllers by lower-camel simple name, components by
     * their value or simple name, hooks by the @ZenHook value.
     */
    private void register(Class<?> clazz) throws ReflectiveOperationException {
        // Interfaces count as abstract too, so they are skipped along with abstract classes.
        if (Modifier.isAbstract(clazz.getModifiers())) {
            return;
        }
        if (IEvent.class.isAssignableFrom(clazz)) {
            EventBusKit.registerEvent((IEvent<?>) clazz.getDeclaredConstructor().newInstance());
            // An event class is registered only as an event, even if it carries other annotations.
            return;
        }
        String name = clazz.getSimpleName();
        if (clazz.isAnnotationPresent(AccessRole.class) && ZenController.class.isAssignableFrom(clazz)) {
            // Example: UserController is keyed userController; a controller without @AccessRole is
            // not registered here.
            addClass(Character.toLowerCase(name.charAt(0)) + name.substring(1), clazz);
        }
        Component component = clazz.getAnnotation(Component.class);
        if (component != null) {
            addClass(component.value().isEmpty() ? name : component.value(), clazz);
        }
        ZenHook hook = clazz.getAnnotation(ZenHook.class);
        if (hook != null && IHook.class.isAssignableFrom(clazz)) {
            OptimizeKit.registerHook(hook.value(), (IHook) clazz.getDeclaredConstructor().newInstance());
        }
    }

    /**
     * 实例化登记的类，再给@Inject字段注入类型相符的Bean
     */
    public void build() throws ReflectiveOperationException {
        for (Map.Entry<String, Class<?>> entry : classes.entrySet()) {
            beans.put(entry.getKey(), entry.getValue().getDeclaredConstructor().newInstance());
        }
        for (Object bean : beans.values()) {
            // getDeclaredFields() sees only the fields declared on the bean's own class, not
            // inherited ones.
            for (Field field : bean.getClass().getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                // The first type-compatible bean in HashMap iteration order is injected, so with
                // several candidates the choice is unspecified; with none, the field keeps its
                // value.
                for (Object value : beans.values()) {
                    if (field.getType().isInstance(value)) {
                        field.setAccessible(true);
                        field.set(bean, value);
                        break;
                    }
                }
            }
        }
    }
}
