/*
 * Base for controllers invoked by method name. $excute finds the named public method and reads its
 * role, HTTP method and hook tag from annotations. It passes them to $check, and either returns
 * the check's own result or invokes the method through ZenDispatcher and passes everything to
 * $after. $check and $after both delegate to ZenDispatcher and can be overridden. checkOAuth is a
 * separate helper that validates access credentials carried in the request data.
 */
package com.velsavan;

import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.MethodType;
import com.velsavan.annotation.ZenHook;
import com.velsavan.domain.CheckResult;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.StringKit;

import java.lang.reflect.Method;

import app.core.RequestContext;
import app.core.ResponseWriter;
import app.core.OAuthChecker;
import app.core.ZenDispatcher;

/**
 * Controller的钩子方法配置在每个业务方法
 * <p>
 * Controller入参 {@link ZenData}
 * Controller返回值 {@link ZenResult}
 *
 */
public abstract class ZenController {

  /**
   * getMethods includes inherited public methods, and only the first whose name equals m is used.
   * Java does not define the order of getMethods, so with overloaded names the chosen method is
   * not fixed.
   */
  public ZenResult $excute(String m, ZenData data, RequestContext req, ResponseWriter resp) throws Exception {
    
    Class<?> clazz = getClass();

    Method[] methods = clazz.getMethods();
    ZenResult result = null;
    CheckResult checkResult = null;

    for (Method method : methods) {
      if (method.getName().equals(m)) {
        // The role is read from the class annotation, so every method of a controller shares one
        // role; without the annotation a null role is passed.
        AccessRole role = clazz.getAnnotation(AccessRole.class);
        MethodType methodType = method.getAnnotation(MethodType.class);
        ZenHook zenHook = method.getAnnotation(ZenHook.class);
        String hookTag = null;
        if (zenHook != null) {
          hookTag = zenHook.value();
        }
        // Methods without MethodType are checked as POST.
        ZenMethod zenMethod = methodType == null ? ZenMethod.POST : methodType.value();
        checkResult = $check(data, role == null ? null : role.value(), zenMethod, hookTag);

        // If the check ends the request, its result is returned directly and neither the method
        // nor $after runs.
        if (checkResult.isEnd()) {
          return checkResult.getResult();
        }
        result = ZenDispatcher.invoke(method, this, data);
        break;
      }

    }

    // When no method name matches, $after receives a null CheckResult and a null result.
    return $after(checkResult, data, result);
  }

  /**
   * Throws a RuntimeException when accessId or secretKey is empty. It also throws NO_PERMISSION's
   * message when OAuthChecker rejects the pair for the caller IP taken from getIP.
   */
  public void checkOAuth(ZenData data) {
    String authId = data.get("accessId");
    String authKey = data.get("secretKey");
    if (StringKit.isEmpty(authId) || StringKit.isEmpty(authKey)) {
      throw new RuntimeException("授权id或授权密钥错误");
    }
    OAuthChecker.verifyAuth(authId, authKey, data.getIP());
    if (!OAuthChecker.verifyAuth(authId, authKey, data.getIP())) {
      throw new RuntimeException(ZenException.NO_PERMISSION.getMessage());
    }
  }

  /**
   * 公共的拦截方法
   */
  public ZenResult $after(CheckResult result, ZenData data, ZenResult zenResult) {
    // Being public and non-final, a subclass may override this post-processing step.
    return ZenDispatcher.applyAfterHooks(result, data, zenResult);
  }

  /**
   * 公共的检查方法
   */
  public CheckResult $check(ZenData data, ZenRole role, ZenMethod method, String methodName) {
    // From $excute, methodName receives the ZenHook tag, not the Java method name.
    return ZenDispatcher.checkAccess(data,role, method, methodName);
  }


}
