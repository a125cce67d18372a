/*
 * Manages user accounts through UserService while keeping a read cache in MultiCacheKit: get
 * caches a user under the uid plus "_usr", and getByToken caches under the token string itself.
 * Each update of an existing user calls removeCache afterwards so the next get reloads from
 * UserService, and removeToken clears the token-keyed entry. insert, createToken and the
 * cleanToken overloads handle login tokens, while pause and changePassword pair a data change with
 * a logout.
 */
package com.velsavan.kit;

import com.velsavan.domain.NewUserEventModel;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserBasicTag;
import com.velsavan.enums.ZenRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.UserService;

public class UserKit {
    /**
     * TTL passed to MultiCacheKit.set for both the uid and the token cache entries.
     */
    private static final Integer cacheTtl = 30;

    private UserKit() {
    }

    public static String insert(ZenUser user) {
        if (StringKit.isEmpty(user.getId())) {
            // The id is assigned before the insert so the stored user and the returned token refer
            // to the same id.
            user.setId(StringKit.objectId());
        }

        UserService.insertUser(user);

        // The new-user event fires after the insert and before the token is issued.
        EventKit.trigger(new NewUserEventModel());

        return createToken(user.getId());
    }

    public static void updateUionId(String unionId, String uid) {
        UserService.bindUnionId(unionId, uid);
        removeCache(uid);
    }

    public static void removeMeta(String uid, String name) {
        setMeta(uid, name, null);
    }

    public static void setMeta(String uid, Map<String, String> metas) {
        ZenUser user = UserService.findById(uid);
        if (user == null) {
            return;
        }

        if (metas == null) {
            return;
        }

        // Entries from metas overwrite same-named keys and leave other existing keys in place; a
        // missing user or null metas writes nothing.
        Map<String, String> meta = user.getMeta();
        if (meta == null) {
            meta = new HashMap<>();
        }

        for (String key : metas.keySet()) {
            meta.put(key, metas.get(key));
        }

        user.setMeta(meta);
        UserService.updateMeta(user);
        removeCache(uid);
    }

    public static void setMeta(String uid, String name, String value) {
        ZenUser user = UserService.findById(uid);
        if (user == null) {
            return;
        }

        Map<String, String> meta = user.getMeta();
        // When the user has no map yet, a new map holds name even if value is null or blank; blank
        // values remove the key only from an existing map, which is how removeMeta clears one.
        if (meta == null) {
            meta = new HashMap<>();
            meta.put(name, value);
        } else {
            if (StringKit.isEmpty(value)) {
                meta.remove(name);
            } else {
                meta.put(name, value);
            }
        }

        user.setMeta(meta);
        UserService.updateMeta(user);
        removeCache(uid);
    }

    public static boolean setOpenId(String uid, String openId) {
        ZenUser user = get(uid);
        if (user == null) {
            return false;
        }

        // An open id already on the user is never replaced; false is returned instead. The user
        // comes from the cache-backed get.
        if (StringKit.isNotEmpty(user.getOpenId())) {
            return false;
        }

        UserService.bindOpenId(openId, uid);
        removeCache(uid);
        return true;
    }

    public static void pause(String uid) {
        ZenUser user = get(uid);
        if (user == null) {
            return;
        }

        // The tag is saved through updateTag, which also clears the cache, before cleanToken logs
        // the user out.
        user.addTag(UserBasicTag.FORBIDDEN);
        updateTag(user);
        cleanToken(uid);
    }

    static public void updateTag(ZenUser user) {
        UserService.updateTag(user.getId(), user.getTag());
        removeCache(user.getId());
    }

    static public void update(ZenUser user) {
        UserService.updateBasicInfo(user);
        removeCache(user.getId());
    }

    static public boolean updateMobile(String uid, String mobile) {
        UserService.bindMobile(uid, mobile);
        removeCache(uid);
        // Always returns true; the result of bindMobile is not checked.
        return true;
    }

    static public void removeToken(String token) {
        UserService.deleteToken(token);
        // Removes the cache entry under the token key, the same key getByToken fills.
        MultiCacheKit.remove(token);
    }

    static public void cleanToken(String uid) {
        UserService.logoutUser(uid);
    }

    static public void cleanToken(int days) {
        UserService.deleteExpiredTokens(days);
    }

    static public String createToken(String uid, String qrCodeId) {
        // Remove existing tokens
        UserService.deleteToken(qrCodeId);

        // Add new token for user
        return UserService.insertToken(uid, qrCodeId);
    }

    static public String createToken(String uid) {
        return UserService.issueToken(uid);
    }

    
    static public ZenUser getByToken(String token) {
        // Tokens starting with "__" are rejected without a cache or store lookup.
        if (StringKit.isEmpty(token) || token.startsWith("__")) {
            return null;
        }

        ZenUser user = MultiCacheKit.get(token, ZenUser.class);
        if (user != null) {
            return user;
        }

        user = UserService.getUserByToken(token);
        // The store result is cached even when it is null.
        MultiCacheKit.set(token, user, cacheTtl);

        return user;
    }

    static public void changePassword(String uid, String pwd) {
        UserService.updatePassword(uid, pwd);
        // The cache is cleared before logout so the old user copy is not served after the password
        // change.
        removeCache(uid);
        cleanToken(uid);
    }

    static public List<ZenUser> select(int start, int size) {
        return UserService.listUsers(start, size);
    }

    static public Long count() {
        return UserService.countUsers();
    }

    static public List<ZenUser> search(String keyword) {
        // Searches return at most 20 users unless a size is given.
        return search(keyword, 20);
    }

    static public List<ZenUser> search(String keyword, int size) {
        return UserService.searchUsers(keyword, size);
    }

    static public boolean exist(String username) {
        return UserService.existsByUsername(username);
    }

    static public ZenUser getByOpenId(String openId, String app) {
        return UserService.findByOpenIdAndSource(openId, app);
    }

    static public ZenUser getByOpenId(String openId, int tag) {
        return UserService.findByOpenIdAndTag(openId, tag);
    }

    static public ZenUser getByUnionId(String unionId, int tag) {
        return UserService.findByUnionIdAndTag(unionId, tag);
    }

    static public ZenUser getByName(String username) {
        return UserService.findByUsername(username);
    }

    static public ZenUser getByMobile(String phone, ZenRole tag) {
        // The role is converted with value(), so a null role throws NullPointerException.
        return UserService.findByMobileAndTag(phone, tag.value());
    }

    static public ZenUser getByMobile(String phone, int tag, String app) {
        return UserService.findByPhoneAndSourceAndTag(phone, app, tag);
    }

    static public ZenUser getByMobile(String phone, String app) {
        return UserService.findByPhoneAndSource(phone, app);
    }

    
    static public ZenUser get(String uid) {
        if (StringKit.isEmpty(uid)) {
            return null;
        }

        ZenUser user = MultiCacheKit.get(uid + "_usr", ZenUser.class);
        if (user != null) {
            return user;
        }

        user = UserService.findById(uid);
        if (user != null) {
            // Only found users are cached, keyed by the stored id; a missing user is looked up
            // again on each call.
            MultiCacheKit.set(user.getId() + "_usr", user, cacheTtl);
        }

        return user;
    }

    static public String nick(String uid) {
        ZenUser user = get(uid);
        if (user == null) {
            return null;
        }

        return user.getNick();
    }

    static public void removeCache(String uid) {
        // Besides UserService.removeTokensOfUser, only the "_usr" entry is removed; entries keyed
        // by token remain until they expire or removeToken is called.
        UserService.removeTokensOfUser(uid);
        MultiCacheKit.remove(uid + "_usr");
    }

    static public List<ZenUser> selectByUids(List<String> ids) {
        List<ZenUser> staffs = new ArrayList<>();
        // A null list gives an empty list; ids with no user are skipped, so the result can be
        // shorter than ids but keeps their order.
        if (ids == null) {
            return staffs;
        }

        for (String id : ids) {
            ZenUser user = get(id);
            if (user != null) {
                staffs.add(user);
            }
        }

        return staffs;
    }
}
