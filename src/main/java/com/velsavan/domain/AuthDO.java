/*
 * Lombok bean pairing a domain with an access id, key and flag.
 */
package com.velsavan.domain;

import lombok.Data;

@Data
public class AuthDO {
    private String id;
    private String domain;//域名
    private String accessId;//accessKey
    private String secretKey;//密钥
    private boolean phoned;//手机认证加密
}
