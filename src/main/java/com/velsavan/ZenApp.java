/*
 * Abstract entry point for an application. A subclass calls the configuration methods to set flags
 * and handlers on AppConfig and RequestRouter, and those settings go into static state rather than
 * onto the instance. It then calls start, which applies command-line overrides and hands itself to
 * an AppStarter built from the subclass's package and the chosen port.
 */
package com.velsavan;

import com.velsavan.interfaces.IServerSentEventHandle;
import com.velsavan.interfaces.ITenantCheck;
import com.velsavan.interfaces.IWebsocketHandle;
import com.velsavan.kit.PatternKit;

import app.core.AppConfig;
import app.core.AppStarter;
import app.core.EventBusKit;
import app.core.RequestRouter;
import app.core.ResourceHandler;

/**
 * Zen Application
 *
 */
public abstract class ZenApp {

  public void multiTenant() {
    AppConfig.setMultiTenant(true);
  }

  public void  multiTenant(ITenantCheck tenantCheck) {
    AppConfig.setMultiTenant(true);
    RequestRouter.setTenantCheck(tenantCheck);
  }

  public void encrypted() {
    AppConfig.setEncrypted(true);
  }

  public void  serverSentEventHandle(IServerSentEventHandle sentEvent) {
    RequestRouter.setSseHandle(sentEvent);
  }

  public void  websocketHandle(IWebsocketHandle websocket) {RequestRouter.setWebsocketHandle(websocket);    }

  public boolean preload() {
    return false;
  }

  public void start(String[] args, String appName, Integer port) {
    // begin is taken before any setup and passed to starter.start together with this.
    long begin = System.currentTimeMillis();
    // When appName is null, subscriber registration and setting the app name are both skipped.
    if (appName != null) {
      EventBusKit.registerSubscribers();
      AppConfig.setAppName(appName);
    }
    // Each argument is matched by prefix. Any argument starting with -c turns clustering off. One
    // like -p8080 uses the text after -p as the port only if PatternKit accepts it as a number;
    // otherwise the passed port is kept. A later -p overrides an earlier one.
    for (String a : args) {
      if (a.startsWith("-c")) {
        AppConfig.setCluster(false);
      } else if (a.startsWith("-p")) {
        String portStr = a.substring(2);
        if (PatternKit.isNumber(portStr)) {
          port = Integer.parseInt(portStr);
        }
      }
    }
    // getClass returns the concrete subclass, so the package name and class loader come from the
    // application rather than this base class.
    Class<?> clazz = getClass();
    String pkg = clazz.getPackage().getName();
    AppStarter starter = new AppStarter(pkg, port);
    ResourceHandler.setClassLoader(clazz.getClassLoader());
    starter.start(this, begin);
  }
}
