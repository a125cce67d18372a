/*
 * Rewrites an application's compiled classes with Javassist at build time. processApp scans the
 * app package under the classes directory, registering each class and noting the one named
 * Application. For each registered controller it fills in missing annotation names, generates a
 * $excute dispatcher, and writes the class out again. It then generates a preload method on
 * Application that registers the collected controllers, hooks, components and events with
 * OptimizeKit, and, if asked, runs ConfigExporter. The pool, registry and thisApplication are
 * static and so keep their state between calls in one JVM.
 */
package app.core;

import com.velsavan.annotation.AccessRole;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.StringKit;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

public final class ZenPluginProcessor {
    private static final ClassPool classPool = ClassPool.getDefault();
    private static final AllClass registry = new AllClass();
    /**
     * Set by scanClasses or by the controller loop. The preload step dereferences it, so an app
     * package must contain a class named Application.
     */
    private static CtClass thisApplication = null;

    /**
     * classesPath is the root of the compiled classes. appPkg is a dotted package turned into a
     * directory, so 'com.acme.shop' is scanned at classesPath/com/acme/shop. When export is true,
     * ConfigExporter.exportConfig receives appPath and appPkg.
     */
    public static void processApp(String appPkg, String classesPath, File appPath, boolean export) throws Exception {
        System.out.println("Zen Plugin Start");
        // The classes root is put at the head of the pool's search path, so the app's classes
        // resolve from it.
        classPool.insertClassPath(classesPath);

        // 添加import
        classPool.importPackage("com.velsavan.enums.ZenException");
        classPool.importPackage("com.velsavan.domain.CheckResult");
        classPool.importPackage("com.velsavan.enums.ZenRole");
        classPool.importPackage("com.velsavan.kit.OptimizeKit");
        classPool.importPackage("com.velsavan.ZenResult");
        // Scanning finishes before any rewriting, so the registry is complete by the time preload
        // is built.
        scanClasses(new File(classesPath + "/" + appPkg.replace(".", "/")), appPkg, classPool);
        for (String key : registry.getControllers().keySet()) {
            CtClass controller = registry.getControllers().get(key);
            // Only runtime-visible class annotations are read. A class with none is checked only
            // for being Application and is then written back unchanged.
            AnnotationsAttribute attr = (AnnotationsAttribute) controller.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
            String controllerName = controller.getSimpleName();
            if (attr == null) {
                if (controllerName.equals("Application")) {
                    thisApplication = controller;
                }
            } else {
                Annotation[] annotations = attr.getAnnotations();
                for (Annotation annotation : annotations) {
                    if (annotation.getTypeName().equals("com.velsavan.annotation.AccessRole")) {
                        boolean isSetAttr = false;
                        Set<String> set = annotation.getMemberNames();
                        // A member set of null aborts the build with RuntimeException.
                        if (set == null) {
                            throw new RuntimeException(controller.getName() + "\u7c7b\u6ce8\u89e3\u4e0d\u7b26\u5408\u89c4\u8303");
                        }

                        // A missing name member defaults to the class's simple name, so
                        // OrderController gets the name 'OrderController'.
                        if (!set.contains("name")) {
                            isSetAttr = true;
                            annotation.addMemberValue("name", new StringMemberValue(controller.getSimpleName(), controller.getClassFile().getConstPool()));
                        }

                        // 将修改后的注解重新设置回类
                        if (isSetAttr) {
                            attr.setAnnotations(annotations);
                        }

                        // The results are discarded; this loop only reports on stderr any method
                        // whose parameter types cannot be resolved.
                        for (CtMethod method : controller.getDeclaredMethods()) {
                            try {
                                method.getParameterTypes();
                                getMethodType(method);
                            } catch (NotFoundException e) {
                                System.err.println("Error retrieving parameter types for method: " + method.getName());
                            }
                        }

                        boolean flag = false;
                        for (CtMethod method : controller.getDeclaredMethods()) {
                            if (method.getName().equals("$excute")) {
                                flag = true;
                                break;
                            }
                        }

                        // $excute already generated for this class
                        if (flag) {
                            continue;
                        }

                        // role becomes source text, 'ZenRole.' followed by the annotation value's
                        // string form. A null value aborts with ClassNotFoundException, and a null
                        // annotation falls back to ZenRole.CONSOLE.
                        AccessRole accessRole = (AccessRole) controller.getAnnotation(AccessRole.class);
                        String role;
                        if (accessRole != null) {
                            ZenRole zenRole = accessRole.value();
                            if (zenRole == null) {
                                throw new ClassNotFoundException(controller.getPackageName() + "\u63a7\u5236\u5668\uff0caccessRole\u914d\u7f6e\u9519\u8bef");
                            }
                            role = "ZenRole." + zenRole;
                        } else {
                            role = "ZenRole.CONSOLE";
                        }

                        // $excute dispatches by method name. Each matching method gets an if-block
                        // that runs $check with the role, method type and hook; the block returns
                        // early if the check ends, and otherwise calls the method with arguments
                        // taken from data. A name that matches no block leaves result and
                        // checkResult null, and $after is still called.
                        StringBuilder sb = new StringBuilder();
                        sb.append("public ZenResult $excute(String name, com.velsavan.ZenData data) throws Exception {");
                        sb.append("    ZenRole role = ").append(role).append(";");
                        sb.append("    ZenResult result = null;");
                        sb.append("    CheckResult checkResult = null;");
                        for (CtMethod m : controller.getDeclaredMethods()) {
                            String name = m.getName();
                            int modifiers = m.getModifiers();
                            CtClass retType = m.getReturnType();
                            boolean isPublic = Modifier.isPublic(modifiers);
                            if (!isPublic || !"ZenResult".equals(retType.getSimpleName())) {
                                continue;
                            }

                            // 方法名
                            // 判断方法的返回值,如果不是ZenResult，则跳过
                            if (m.getReturnType().getSimpleName().equals("ZenResult")) {
                                // Only public methods returning ZenResult whose names contain no
                                // '$' get a branch.
                                if (!name.contains("$")) {
                                    sb.append("    if (\"").append(name).append("\".equals(name)) {");
                                    // 提取参数
                                    String parameters = "";
                                    CtClass[] types = m.getParameterTypes();
                                    if (types == null || types.length == 0) {
                                        parameters = "";
                                    } else {
                                        StringBuilder param = new StringBuilder();
                                        for (CtClass type : types) {
                                            // For parameters (ZenData, int, Foo) the loop emits
                                            // 'data,((java.lang.Integer)data.parse(java.lang.Integer.class)).intValue(),(Foo)data.parse(Foo.class),'.
                                            if (type.getName().equals("com.velsavan.ZenData")) {
                                                param.append("data,");
                                            } else if (type.isPrimitive()) {
                                                // The Javassist compiler does not unbox a cast, so
                                                // a primitive is parsed as its wrapper and unboxed.
                                                CtPrimitiveType primitive = (CtPrimitiveType) type;
                                                param.append("((").append(primitive.getWrapperName()).append(")data.parse(").append(primitive.getWrapperName())
                                                        .append(".class)).").append(primitive.getGetMethodName()).append("(),");
                                            } else {
                                                param.append("(").append(type.getName()).append(")data.parse(").append(type.getName()).append(".class),");
                                            }
                                        }
                                        // Drops the trailing comma left by the loop.
                                        parameters = param.substring(0, param.length() - 1);
                                    }

                                    // 提取methodType
                                    String methodType = getMethodType(m);

                                    // 获取Hook
                                    String hookName = null;
                                    // The hook is the source text of the first @ZenHook value
                                    // found, pasted unquoted into the generated call, so it must
                                    // read as a valid expression.
                                    AnnotationsAttribute methodAttr = (AnnotationsAttribute) m.getMethodInfo().getAttribute(AnnotationsAttribute.visibleTag);
                                    if (methodAttr != null) {
                                        for (Annotation methodAnnotation : methodAttr.getAnnotations()) {
                                            if (methodAnnotation.getTypeName().equals("com.velsavan.annotation.ZenHook")) {
                                                MemberValue memberValue = methodAnnotation.getMemberValue("value");
                                                if (memberValue != null) {
                                                    hookName = memberValue.toString();
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (StringKit.isEmpty(hookName)) {
                                        // $check takes the hook name as its fourth argument, null
                                        // when the method has no hook.
                                        sb.append("        checkResult = this.$check(data, role,").append(methodType).append(", null);");
                                    } else {
                                        sb.append("        checkResult = this.$check(data, role,").append(methodType).append(",").append(hookName).append(");");
                                    }

                                    // When the check reports isEnd, its result is returned and the
                                    // target method is not called.
                                    sb.append("        if (checkResult.isEnd()) {\n\treturn checkResult.getResult();\n}");
                                    sb.append("        result = this.").append(m.getName()).append("(").append(parameters).append(");");
                                    sb.append("    }");
                                }
                            }
                        }

                        sb.append("    return this.$after(checkResult, data, result);");
                        sb.append("}");
                        // CtNewMethod.make compiles the assembled source against this class; a
                        // compile error propagates out of processApp as CannotCompileException.
                        CtMethod excuteMethod = CtNewMethod.make(sb.toString(), controller);
                        // 将新方法添加到类中
                        controller.addMethod(excuteMethod);
                    }

                    // A @Component with no members gets value set to the class's simple name.
                    if (annotation.getTypeName().equals("com.velsavan.annotation.Component")) {
                        boolean isSetAttr = false;
                        if (annotation.getMemberNames() == null || annotation.getMemberNames().isEmpty()) {
                            isSetAttr = true;
                            annotation.addMemberValue("value", new StringMemberValue(controller.getSimpleName(), controller.getClassFile().getConstPool()));
                        }

                        if (isSetAttr) {
                            attr.setAnnotations(annotations);
                        }
                    }
                }
            }

            // The class is written under target/classes relative to the working directory, not to
            // classesPath, and is then detached from the pool.
            controller.writeFile("target/classes");
            controller.detach();
        }

        boolean flag = false;
        for (CtMethod method : thisApplication.getDeclaredMethods()) {
            if (method.getName().equals("preload")) {
                flag = true;
                break;
            }
        }

        // preload is only generated when the Application class does not declare one yet
        if (!flag) {
            // defrost lets a class that was already written out, and so frozen, be changed again.
            thisApplication.defrost();
            // 添加import
            classPool.importPackage("com.velsavan.ZenController");
            classPool.importPackage("com.velsavan.interfaces.IEvent");
            classPool.importPackage("com.velsavan.interfaces.IHook");
            classPool.importPackage("com.velsavan.kit.OptimizeKit");

            StringBuilder body = new StringBuilder();
            // 在本地方法中注册
            body.append("public boolean preload() {");
            for (String key : registry.getControllers().keySet()) {
                CtClass ctClass = registry.getControllers().get(key);
                // Controllers are registered under their key with the first letter lowercased, so
                // 'OrderController' becomes 'orderController'; an empty key would throw here.
                String name = key.substring(0, 1).toLowerCase() + key.substring(1);
                body.append("OptimizeKit.registerController(\"").append(name).append("\",new ").append(ctClass.getName()).append("());");
            }

            for (String key : registry.getHooks().keySet()) {
                CtClass ctClass = registry.getHooks().get(key);
                // Hook and event keys are inserted unquoted, so they must already be valid Java
                // expressions, whereas component keys are quoted as strings.
                body.append("OptimizeKit.registerHook(").append(key).append(",new ").append(ctClass.getName()).append("());");
            }

            for (String key : registry.getComponents().keySet()) {
                CtClass ctClass = registry.getComponents().get(key);
                body.append("OptimizeKit.registerBean(\"").append(key).append("\", new ").append(ctClass.getName()).append("());");
            }

            for (String key : registry.getEvents().keySet()) {
                CtClass ctClass = registry.getEvents().get(key);
                body.append("OptimizeKit.registerEvent(new ").append(ctClass.getName()).append("(), ").append(key).append(");");
            }

            body.append("return true;");
            body.append("}");
            CtMethod method = CtNewMethod.make(body.toString(), thisApplication);
            // 将方法添加到Application类中
            thisApplication.addMethod(method);
            thisApplication.writeFile("target/classes");
            thisApplication.detach();
        }

        if (export) {
            ConfigExporter.exportConfig(appPath, appPkg);
        }

    }

    /**
     * Walks the directory recursively and builds each class name from the package plus the file
     * name without '.class'. For example, web/Foo.class under com.acme.shop gives
     * com.acme.shop.web.Foo. Every such class is registered. Missing or unlistable directories are
     * skipped, and a class the pool cannot resolve throws NotFoundException.
     */
    private static void scanClasses(File directory, String packageName, ClassPool pool) throws Exception {
        if (!directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        String className;
        for (File file : files) {
            if (file.isDirectory()) {
                scanClasses(file, packageName + "." + file.getName(), pool);
            } else if (file.getName().endsWith(".class")) {
                className = file.getName().substring(0, file.getName().length() - 6);
                // Any class named Application found in any subpackage replaces the earlier one;
                // the last found wins.
                CtClass cls = pool.get(packageName + "." + className);
                if (className.equals("Application")) {
                    thisApplication = cls;
                }
                registry.register(cls);
            }
        }
    }

    private static String getMethodType(CtMethod method) {
        // 获取注解
        AnnotationsAttribute methodAttr = (AnnotationsAttribute) method.getMethodInfo().getAttribute(AnnotationsAttribute.visibleTag);
        if (methodAttr != null) {
            for (Annotation methodAnnotation : methodAttr.getAnnotations()) {
                if (methodAnnotation.getTypeName().equals("com.velsavan.annotation.MethodType")) {
                    MemberValue memberValue = methodAnnotation.getMemberValue("value");
                    if (memberValue != null) {
                        return memberValue.toString();
                    }
                }
            }
        }
        return "com.velsavan.enums.ZenMethod.POST";
    }
}
