/*
 * Message built through setters with a template id derived from the app name. Each send passes the
 * message and a receiver string to MessageDao, and returns its String result.
 */
package com.velsavan;

import com.velsavan.kit.StringKit;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import app.core.AppConfig;
import app.core.MessageDao;

@Getter
public class ZenMessage {

  @Getter
  private static final String division = "__";

  @Setter
  private String title;

  @Setter
  private String content;

  @Setter
  private String from;

  private String templateId;

  @Setter
  private String link;

  @Setter
  private String mobile;


  public ZenMessage(String name) {
    // With app name "shop" and name "welcome", templateId becomes "shop_welcome".
    this.templateId = AppConfig.getAppName() + "_" + name;
  }


  public String send(String reciever) {
    return MessageDao.insertMessage(this, reciever);
  }

  public String send(List<String> recievers) {
    // Empty receivers are dropped and the rest are joined with the division separator, so [a, "",
    // b] becomes "a__b".
    String reciever = recievers.stream().filter(StringKit::isNotEmpty).collect(Collectors.joining(division));
    return MessageDao.insertMessage(this, reciever);
  }

  public String test(String uid) {
    // 去掉模板id的前8位前缀
    this.templateId = this.templateId.substring(8);
    return send(uid);
  }
}
