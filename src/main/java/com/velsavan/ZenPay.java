/*
 * Payment order record. The constructor fixes order id, amount and channel, and optional setters
 * add scene, app id, open id and attach data. create or refound then sets type 0 or 1 and stores
 * the record through PayDao for the given user.
 */
package com.velsavan;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import app.core.PayDao;

@Getter
public class ZenPay {

  private String orderId;

  private String channel;

  private long amount;

  /**
   * 收款0 退款1
   */
  private int type;

  @Setter
  private String scene;

  @Setter
  private String appId;

  @Setter
  private String openId;

  @Setter
  private Map<String, Object> attach;

  public ZenPay(String orderId, long total, String channel) {
    this.orderId = orderId;
    this.amount = total;
    this.channel = channel;
  }

  public String create(String uid) {
    this.type = 0;
    return PayDao.insert(this, uid);
  }

  public String refound(String uid) {
    this.type = 1;
    return PayDao.insert(this, uid);
  }

  public void attach(String key, Object val) {
    // The map is created on first use. Repeated keys overwrite earlier values, and a later
    // setAttach replaces everything added here.
    if (this.attach == null) {
      this.attach = new HashMap<>();
    }
    attach.put(key, val);
  }
}
