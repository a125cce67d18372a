/*
 * User record whose tag bitmask is tested through TagKit; Lombok supplies the accessors.
 */
package com.velsavan.domain;

import com.velsavan.kit.TagKit;

import lombok.Data;

@Data
public class SiteUser {
    
    private Long   tag;
    private String aliasId;
    private int    role;
    private String uid;
    
    
    public boolean containTag (int userTag) {
        return TagKit.contain(tag, userTag);
    }
    
    
}
