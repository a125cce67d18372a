/*
 * User account that keeps its role and extra flags as bits of one long tag, read and changed
 * through TagKit. The role field caches the first role bit that initRole finds. initRole checks
 * developer, super, console and admin in that order and falls back to signature. setTag and
 * setRole refresh that cache, and getRole fills it lazily while it is 0. addTag and removeTag
 * touch only bit positions 6 to 63.
 */
package com.velsavan.domain;

import com.velsavan.enums.UserBasicTag;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.TagKit;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ZenUser implements Serializable {
    
    @Getter
    private static final long serialVersionUID = 8157099844869604272L;

    private String id;
    
    private String nick;
    
    private String username;
    
    private String mobile;
    
    /**
     * Starts at 0, so a new user has no bits set.
     */
    private Long   tag = 0L;
    
    private String openId;
    
    private String unionId;
    
    private String email;
    
    private String avatar;
    
    private Map<String, String> meta;
    
    private int role;
    
    public ZenUser () {
        
    }
    
    // 用于构造匿名用户，仅包括 id、nick 和 avatar 三个字段
    public ZenUser (ZenUser user) {
        this.id = user.getId();
        // A forbidden user's nick is given a full-width exclamation mark prefix in the copy.
        if (user.hasTag(UserBasicTag.FORBIDDEN)) {
            this.nick = "！" + user.getNick();
        } else {
            this.nick = user.getNick(); 
        }
        this.avatar = user.getAvatar();
    }
    
    
    /**
     * Tests the role's bit in tag directly, so it can be true for a role other than the cached
     * one.
     */
    public boolean isRole (ZenRole role) {
        return TagKit.contain(this.getTag(), role.value());
    }
    
    /**
     * A role of 0 counts as not yet computed, so the first call derives it from tag.
     */
    public int getRole() {
        if (this.role == 0) {
            this.initRole();
        }
        return this.role;
    }
    
    /**
     * Clears only the current role's bit and sets the new one, then recomputes the cache; if
     * another role bit is still set, the cached role may not end up as the one passed in.
     */
    public ZenUser setRole (ZenRole role) {
        int rawRole = this.getRole();
        ZenRole currentRole = ZenRole.getByValue(rawRole);
        if (rawRole == role.value()) {
            return this;
        }
        this.tag = TagKit.remove(this.tag, currentRole.value());
        this.tag = TagKit.add(this.tag, role.value());
        this.initRole();
        return this;
    }
    
    public ZenUser addTag (UserBasicTag tag) {
        this.addTag(tag.value());
        return this;
    }
    
    public ZenUser addTag (int tag) {
        // Positions outside 6 to 63 and bits already present leave the user unchanged.
        if (tag < 6 || tag > 63) return this;
        if (this.hasTag(tag)) return this;
        this.tag = TagKit.add(this.tag, tag);
        return this;
    }
    
    public ZenUser removeTag (int tag) {
        if (tag < 6 || tag > 63) return this;
        if (!this.hasTag(tag)) return this;
        this.tag = TagKit.remove(this.tag, tag);
        return this;
    }
    
    
    /**
     * A missing meta map counts as having no keys.
     */
    public boolean hasMeta (String key) {
        if (this.meta == null) {
            return false;
        }
        return this.meta.containsKey(key);
    }
    
    
    public boolean hasTag (UserBasicTag tag) {
        return hasTag(tag.value());
    }
       
    
    public boolean hasTag (int tag) {
        return TagKit.contain(this.getTag(), tag);
    }
    
    /**
     * Converts the int through TagKit.getValue, whereas the long overload stores its value as the
     * mask itself.
     */
    public ZenUser setTag (int value) {
        this.tag = TagKit.getValue(value);
        this.initRole();
        return this;
    }
    
    public ZenUser setTag (long value) {
        this.tag = value;
        this.initRole();
        return this;
    }

    /**
     * A user holding several role bits gets the first match in this order.
     */
    private void initRole() {
        if (this.isRole(ZenRole.DEVELOPER)) {
            this.role = ZenRole.DEVELOPER.value();
            return;
        }
        if (this.isRole(ZenRole.SUPPER)) {
            this.role = ZenRole.SUPPER.value();
            return;
        }
        if (this.isRole(ZenRole.CONSOLE)) {
            this.role = ZenRole.CONSOLE.value();
            return;
        }
        if (this.isRole(ZenRole.ADMIN)) {
            this.role = ZenRole.ADMIN.value();
            return;
        }
        this.role = ZenRole.SIGNATURE.value();
    }

}
