/*
 * Sorts a scanned bytecode class into name-keyed registries for controllers, hooks, components and
 * events, reading its runtime-visible annotations and the interfaces it declares. Event classes
 * are recognised by interface and keyed by their optional Crontab schedule. Any other class is
 * sorted by annotation alone, and one class can land in several maps. A later class with the same
 * key replaces the earlier entry.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
@EqualsAndHashCode
public final class AllClass {

    @Getter
    private Map<String, CtClass> controllers = new HashMap<>();
    @Getter
    private Map<String, CtClass> hooks = new HashMap<>();
    @Getter
    private Map<String, CtClass> components = new HashMap<>();
    @Getter
    private Map<String, CtClass> events = new HashMap<>();

    public void register(CtClass ctClass) throws NotFoundException {
        Annotation[] annotations = null;
        // Only runtime-visible annotations are read; a non-event class without them is not
        // registered anywhere.
        AnnotationsAttribute attr = (AnnotationsAttribute) ctClass.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
        if(attr != null) {
            annotations = attr.getAnnotations();
        }
        if(ctClass.isInterface()) {
            return;
        }
        String className = ctClass.getSimpleName();
        boolean isEvent = false;
        try {
            CtClass[] interfaces = ctClass.getInterfaces();
            // Only interfaces the class itself declares are checked, by simple name, so an event
            // type must implement IEvent directly.
            n: if(interfaces != null) {
                for (CtClass anInterface : interfaces) {
                    if(anInterface.getSimpleName().equals("IEvent")) {
                        isEvent = true;
                        break n;
                    }
                }
            }
            if(isEvent) {
                String cron = null;
                if(annotations != null) {
                    for(Annotation annotation: annotations) {
                        if(annotation.getTypeName().equals("com.velsavan.annotation.Crontab")) {
                            cron = annotation.getMemberValue("value").toString();
                        }
                    }
                }
                if(cron != null) {
                    // The member value's text is wrapped in double quotes, which are stripped
                    // here: text "0 0 * * *" becomes 0 0 * * *, so class Foo is keyed as "0 0 * *
                    // *_Foo" with its quotes, or as "_Foo" when there is no Crontab.
                    cron = cron.substring(1);
                    if(cron.endsWith("\"")) {
                        cron = cron.substring(0, cron.length() - 1);
                    }
                }
                String eventName = cron == null ? "_"+ className : cron +"_"+ className;
                this.events.put("\""+ eventName +"\"", ctClass);
                return;
            }
        } catch (Exception e) {
            return;
        }
        if(annotations == null) { return; }
        for(Annotation annotation: annotations) {
            if(annotation.getTypeName().equals("com.velsavan.annotation.AccessRole")) {
                this.controllers.put(className, ctClass);
            }
            if(annotation.getTypeName().equals("com.velsavan.annotation.Component")) {
                this.components.put(className, ctClass);
            }
            if(annotation.getTypeName().equals("com.velsavan.annotation.ZenHook")) {
                // Hook keys keep the value's text as it is, with no quote stripping like the one
                // done for cron.
                String hookName = annotation.getMemberValue("value").toString();
                this.hooks.put(hookName, ctClass);
            }
        }
    }

}
