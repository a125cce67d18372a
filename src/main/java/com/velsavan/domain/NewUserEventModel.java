package com.velsavan.domain;

import lombok.Data;

/**
 * @apiNote: 对于新用户，通知
 */
@Data
public class NewUserEventModel {
    /**
     * 新加的用户
     */
    private ZenUser user;
    /**
     * 租户id
     */
    private String tenantId;
}
