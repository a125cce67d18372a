package app.core;

import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserBasicTag;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.interfaces.IHook;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求调度器，负责方法调用（含钩子执行）、访问控制检查和钩子集应用。
 */
public final class ZenDispatcher {

    /**
     * 方法调用。方法上 @ZenHook 的钩子由 checkAccess（before）和 applyAfterHooks（after）各执行一次。
     *
     * <p>使用反射将 ZenData 适配为方法实际参数类型。</p>
     *
     * @param method 目标方法
     * @param controller 控制层实例
     * @param data 适配后的请求数据
     * @return 方法执行结果
     * @throws Exception 反射调用异常
     */
    public static ZenResult invoke(Method method, ZenController controller, ZenData data) throws Exception {
        // 将 ZenData 适配为所需参数类型：ZenData 透传，其他类型尝试 parse
        Parameter[] parameters = method.getParameters();
        List<Object> params = new ArrayList<>(parameters.length);
        // Arguments follow declaration order. Only a parameter declared exactly as ZenData gets
        // the data instance; any other type is built by data.parse.
        for(Parameter p : parameters) {
            Class<?> paramType = p.getType();
            if(ZenData.class == paramType) {
                params.add(data);
            }
            else {
                params.add(data.parse(paramType));
            }
        }
        // The method must return ZenResult or null, else the cast fails. Exceptions thrown inside
        // it arrive wrapped in InvocationTargetException.
        return (ZenResult) method.invoke(controller, params.toArray());
    }

    /**
     * 执行访问控制检查 — 方法匹配 → 用户登录态 → 用户角色 → 全局钩子。
     *
     * <p>检查顺序：
     * <ol>
     *   <li>HTTP 方法匹配（ALL 表示不限）</li>
     *   <li>角色存在性</li>
     *   <li>用户登录状态（ANONYMITY 角色跳过此检查）</li>
     *   <li>用户冻结状态和角色权限等级</li>
     *   <li>全局钩子 before 执行</li>
     * </ol>
     * 任一检查失败立即返回错误结果，钩子失败或 END 动作也会提前返回。
     * </p>
     *
     * @param data 请求数据
     * @param auth 所需角色
     * @param method 允许的方法
     * @param hookName 全局钩子名称
     * @return 检查结果，失败时包含拒绝原因，否则包含钩子集供后续 after 使用
     */
    public static CheckResult checkAccess(ZenData data, ZenRole auth, ZenMethod method, String hookName) {
        String dataMethod = data.method();
        CheckResult checkResult = new CheckResult();
        // The enum name is compared case-sensitively, so "GET" matches but "get" does not.
        if(method != ZenMethod.ALL && !method.name().equals(dataMethod)) {
            return checkResult.error(ZenException.METHOD_ERROR.asResult());
        }
        if(auth == null) {
            return checkResult.error("缺少访问权限配置");
        }
        ZenUser loginUser = data.getUser();
        // ANONYMITY skips every user check, the FORBIDDEN tag included. Hooks still run.
        if(!auth.equals(ZenRole.ANONYMITY)) {
            if(loginUser == null) {
                return checkResult.error(ZenException.NO_LOGIN.asResult());
            }
            // 冻结检查：被标记为 FORBIDDEN 的账号一律拒绝
            if(loginUser.hasTag(UserBasicTag.FORBIDDEN)) {
                return checkResult.error(ZenException.NO_PERMISSION.asResult());
            }
            // 未允许非管理员访问时，角色值低于 ADMIN 的用户被拒绝；
            // 用户角色值低于所需角色值时同样拒绝
            int ckAuth = loginUser.getRole();
            boolean noAllow = false;
            // When non-admins are not allowed, a user below ADMIN is denied even on a route
            // needing a lower role. Otherwise the user's role value must reach the required one;
            // for example, a required value of 2 denies a user with 1.
            if(!AppConfig.allowNonAdmin() && ckAuth < ZenRole.ADMIN.value()) {
                noAllow = true;
            }
            if(noAllow || auth.value() > ckAuth) {
                return checkResult.error(ZenException.NO_PERMISSION.asResult());
            }
        }
        // Hooks run in list order. The list is null when no hooks are registered under hookName.
        List<IHook> hooks = ComponentRegistry.hookRegistry().getHooks(hookName);
        // before 阶段：返回 END 或失败时提前终止，否则记录结果并继续
        if(hooks != null) {
            for(IHook hook : hooks) {
                ZenResult beforeResult = hook.before(data);
                if(beforeResult != null) {
                    // A failed or END result stops the remaining hooks and returns without storing
                    // the hook list. applyAfterHooks then runs no after hooks. Other non-null
                    // results overwrite earlier ones, so only the last is kept.
                    if(!beforeResult.isSuccess() || ZenAction.END.getValue() == beforeResult.getAction()) {
                        checkResult.setResult(beforeResult);
                        checkResult.setEnd(true);
                        return checkResult;
                    }
                    checkResult.setResult(beforeResult);
                }
            }
        }
        checkResult.setHooks(hooks);
        return checkResult;
    }

    /**
     * 应用后置钩子并返回最终结果。
     * checkResult 中包含 checkAccess 期间收集的钩子集，data 用于钩子调用，result 为方法执行结果。
     *
     * @param checkResult 访问检查结果（含钩子集）
     * @param data 请求数据
     * @param result 方法执行结果
     * @return 最终结果
     */
    public static ZenResult applyAfterHooks(CheckResult checkResult, ZenData data, ZenResult result) {
        // A null method result is reported as ENGINE_API_NOT_FOUND, and no after hooks run.
        if(result == null) {
            return ZenException.ENGINE_API_NOT_FOUND.asResult();
        }
        List<IHook> hooks = checkResult.getHooks();
        if(hooks == null) {
            return result;
        }
        // After hooks get the same result instance; what they return is ignored.
        hooks.forEach(hook -> hook.after(data, result));
        return result;
    }
}
