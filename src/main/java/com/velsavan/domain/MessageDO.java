/*
 * Holds one message's fields and keeps its recipients as one string: setTo joins a list of ids
 * with the ZenMessage divider, and getRecievers splits that string back into a list.
 */
package com.velsavan.domain;

import com.velsavan.ZenMessage;
import com.velsavan.kit.StringKit;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * 消息数据实体
 */
@Data
public class MessageDO {
  private String id;
  private String title;
  private String content;
  // 来源
  private String from;
  private String templateName;
  // 接受者
  private String to;
  private String link;
  private String mobile;
  private long createGmt;

  public void setTo(String uid) {
    this.to = uid;
  }

  /**
   * With a divider of ",", ids a and b become "a,b"; an empty list gives an empty string.
   */
  public void setTo(List<String> uids) {
    this.to = String.join(ZenMessage.getDivision(), uids);
  }

  /**
   * Returns null, not an empty list, when no recipient is set.
   */
  public List<String> getRecievers() {
    if (StringKit.isEmpty(to)) {
      return null;
    }
    return Arrays.asList(to.split(ZenMessage.getDivision()));
  }
}
