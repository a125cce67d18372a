/*
 * Manages user accounts and login tokens against the `zen_user` and `zen_token` tables, with each
 * method opening its own DbConnection and binding values through a PreparedStatement.
 * Registration, profile edits and admin edits validate the request, write the row, then store the
 * password and clear cached copies through MultiCacheKit and UserKit. Tokens are random hashes
 * inserted into `zen_token` and resolved back to a user by getUserByToken. Lookups that select the
 * ten user columns in a fixed order share mapUser to build a ZenUser. SQLExceptions are logged and
 * turned into false, null, zero or a failed ZenResult rather than thrown.
 */
package app.core;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserBasicTag;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.MultiCacheKit;
import com.velsavan.kit.PatternKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.TagKit;
import com.velsavan.kit.UserKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserService {

    /**
     * Checks run in order: empty password, password strength, then username uniqueness; the first
     * failure returns a failed result and nothing is written.
     */
    public static ZenResult register(ZenData data) {
        String username = data.get("username");
        String pwd;
        if (StringKit.isEmpty((pwd = data.get("password"))))
            return ZenResult.fail("密码不能为空");
        if (!PatternKit.isStrongPassword(pwd))
            return ZenResult.fail("密码必须包含数字，大小写字符且不能少于8位");

        if (existsByUsername(username))
            return ZenResult.fail(username + "用户已存在");

        // New accounts get a fresh object id and the CONSOLE role; nick falls back to the username
        // when the request has none.
        String id = StringKit.objectId();
        ZenUser zenUser = new ZenUser();
        zenUser.setId(id);
        zenUser.setRole(ZenRole.CONSOLE);

        zenUser.setUsername(username);
        zenUser.setNick(data.get("nick", username));

        // insertUser writes no password column, so the hash is stored afterwards by
        // updatePassword, which needs the row to exist already; an error there is only logged and
        // registration still reports success.
        if (!insertUser(zenUser))
            return ZenResult.fail("操作失败");
        updatePassword(id, pwd);

        return ZenResult.success("操作成功");
    }

    /**
     * The caller is identified by data.getUid(); a password change is applied only when one is
     * sent and both copies match.
     */
    public static ZenResult updateProfile(ZenData data) {
        String uid = data.getUid(), pwd, mobile, pwd2;
        pwd = data.get("password");
        if (StringKit.isNotEmpty(pwd)) {
            if (!PatternKit.isStrongPassword(pwd))
                return ZenResult.fail("密码必须包含数字，大小写字符且不能少于8位");
            pwd2 = data.get("password2");
            if (!pwd.equals(pwd2))
                return ZenResult.fail("两次密码输入不一致");
            updatePassword(uid, pwd);
        }

        // Nick, avatar and email are overwritten together with whatever the request holds, so the
        // client must resend unchanged values.
        String sql = "update `zen_user` set `nick`=?,`avatar`=?,`email`=?,update_gmt=? where `id`=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, data.get("nick"));
            ps.setString(2, data.get("avatar"));
            ps.setString(3, data.get("email"));
            ps.setLong(4, DateKit.now());
            ps.setString(5, uid);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
            return ZenResult.fail(e.getMessage());
        }

        // Mobile is bound only when non-empty, so sending an empty mobile keeps the stored one.
        mobile = data.get("mobile");
        if (StringKit.isNotEmpty(mobile))
            bindMobile(uid, mobile);

        // Both the token-keyed and uid-keyed cache entries are dropped so the next request reloads
        // the edited profile.
        MultiCacheKit.remove(data.getToken());
        UserKit.removeCache(uid);

        return ZenResult.success("提交成功");
    }

    /**
     * The target user comes from data.getId() and the acting admin from data.getUid() and
     * data.getUser(); a request does exactly one of three things: set a password, toggle the
     * FORBIDDEN tag, or change the role.
     */
    public static ZenResult updateUserByAdmin(ZenData data) {
        ZenUser user = findById(data.getId());
        if (user == null)
            return ZenResult.fail("该用户不存在");

        JsonElement element = data.element("role");
        // An admin may edit their own account but not change their own role; sending their current
        // role value is allowed and falls through to the tag toggle below.
        if (user.getId().equals(data.getUid()) && element != null && !element.isJsonNull()
                && element.getAsInt() != user.getRole())
            return ZenResult.fail("不能修改自己的角色");

        String pwd = data.get("password");
        if (StringKit.isNotEmpty(pwd)) {
            if (!PatternKit.isStrongPassword(pwd))
                return ZenResult.fail("密码必须包含数字，大小写字符且不能少于8位");
            String pwd2 = data.get("password2");
            if (!pwd.equals(pwd2))
                return ZenResult.fail("两次密码输入不一致");
            // A password change returns at once, leaving role and tags untouched even if the
            // request also carried a role.
            updatePassword(user.getId(), pwd);
            return ZenResult.success("操作成功！");
        }

        int role;
        // With no role, a null role, or a role equal to the current one, the request toggles
        // FORBIDDEN; the assignment to role happens only when the first two tests fail.
        if (element == null || element.isJsonNull() || (role = element.getAsInt()) == user.getRole()) {
            // 禁用、反禁用用户
            if (user.hasTag(UserBasicTag.FORBIDDEN))
                user.removeTag(UserBasicTag.FORBIDDEN.value());
            else {
                // Self-disabling is refused, while self-enabling is allowed since it takes the
                // removeTag branch.
                if (data.getUid().equals(user.getId()))
                    return ZenResult.fail("不能禁用自己");
                user.addTag(UserBasicTag.FORBIDDEN.value());
                // Disabling also logs the target out so its existing tokens stop resolving.
                logoutUser(user.getId());
            }
        } else {
            ZenUser zenUser = data.getUser();
            // Role values are compared numerically against the acting user's role; for example an
            // actor with role 2 cannot grant role 3, but can grant 2 or lower.
            if (role > zenUser.getRole())
                return ZenResult.fail("目标角色不能超过当前操作用户角色");
            user.setRole(ZenRole.getByValue(role));
            UserKit.updateTag(user);
            return ZenResult.success("操作成功");
        }

        UserKit.updateTag(user);
        // Only the toggle path reaches this cache removal; the role path returns before it.
        UserKit.removeCache(user.getId());
        return ZenResult.success("操作成功！");
    }

    /**
     * 移除该用户的所有 token
     *
     * @param uid 用户id
     */
    public static void removeTokensOfUser(String uid) {
        // Only evicts the cache entry for each token id of the user; the token rows themselves
        // stay in the table.
        String sql = "select `id` from `zen_token` where `uid`=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, uid);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next())
                MultiCacheKit.remove(resultSet.getString(1));

        } catch (SQLException e) {
            log.error("", e);
        }
    }

    public static String loginByWechat(String open) {
        // Matches on open_id among users carrying the WECHAT tag bits; an unknown openId creates a
        // tagged user with a fixed nick.
        ZenUser user = findByOpenIdAndTag(open, UserBasicTag.WECHAT.value());
        if (user == null) {
            user = new ZenUser();
            user.setId(StringKit.objectId());
            user.setOpenId(open);
            user.setNick("微信用户");
            user.addTag(UserBasicTag.WECHAT);
            // The insert result is not checked, so a token is issued for the new id either way.
            insertUser(user);
        }

        return issueToken(user.getId());
    }

    /**
     * 删除该用户的所有token
     *
     * @param id 用户id
     */
    public static void logoutUser(String id) {
        // Cache entries must be evicted before the delete, because removeTokensOfUser finds the
        // token ids by reading the rows that the delete removes.
        removeTokensOfUser(id);
        String sql = "delete from `zen_token` where `uid`=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    /**
     * 移除过期的tokens
     *
     * @param days 过期天数
     */
    public static void deleteExpiredTokens(int days) {
        // The offset is days times 86400, and 3600L makes the product a long; for days=7 the
        // cutoff is DateKit.now() minus 604800, and tokens with create_gmt below it are deleted.
        long last = DateKit.now() - days * 24 * 3600L;
        String sql = "delete from `zen_token` where `create_gmt`<?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setLong(1, last);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    /**
     * Writes twelve columns with create and update time set to the same instant and fm taken from
     * AppConfig.getSource(); role and password are not among them. Returns true on success and
     * false after logging any SQLException.
     */
    public static boolean insertUser(ZenUser user) {
        String sql = "INSERT INTO `zen_user`(" +//
                "`id`,`username`,`mobile`,`nick`,`tag`,`open_id`,`email`,`avatar`,`union_id`,`fm`," + //
                "`create_gmt`,`update_gmt`" + //
                ")" + //
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

        long now = DateKit.now();
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, user.getId());
            ps.setString(2, user.getUsername());
            ps.setString(3, user.getMobile());
            ps.setString(4, user.getNick());
            ps.setLong(5, user.getTag());
            ps.setString(6, user.getOpenId());
            ps.setString(7, user.getEmail());
            ps.setString(8, user.getAvatar());
            ps.setString(9, user.getUnionId());
            ps.setString(10, AppConfig.getSource());// fm

            ps.setLong(11, now);
            ps.setLong(12, now);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            log.error("", e);
        }
        return false;
    }

    public static String refreshToken(String id) {

        // Rotates a token: reads its uid, deletes the old row and issues a new token for that uid;
        // returns null when the token is unknown or a query fails.
        String sql = "select uid from `zen_token` where id=? limit 0,1";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String uid = rs.getString(1);
                deleteToken(id);
                return issueToken(uid);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log.error("", e);
        }

        return null;
    }

    public static String insertToken(String uid, String id) {
        // Every token row gets a fixed expiretime of 30; the id is returned even if the insert
        // failed, since the exception is only logged.
        String sql = "INSERT INTO `zen_token`(`id`,`create_gmt`,`expiretime`,`uid`)VALUES(?,?,30,?)";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, id);
            ps.setLong(2, DateKit.now());
            ps.setString(3, uid);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }

        return id;
    }

    public static String issueToken(String uid) {
        // The token is the md5 of a fresh object id joined to the uid with a dash, so each call
        // yields a new value for the same user.
        return UserService.insertToken(uid, CryptoKit.md5(StringKit.objectId() + "-" + uid));
    }

    /**
     * Resolves in two steps, token to uid and then uid to user; null when the token has no row, on
     * a query error, or when the user row is gone.
     */
    public static ZenUser getUserByToken(String token) {

        String sql = "select uid from `zen_token` where id=? limit 0,1";
        String uid = null;
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, token);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                uid = rs.getString(1);
        } catch (SQLException e) {
            e.printStackTrace();
            log.error("", e);
        }

        if (uid == null)
            return null;

        return findById(uid);
    }

    public static void deleteToken(String id) {
        String sql = "delete from `zen_token` where id=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    /**
     * Returns 0 both for an empty table and on a query error.
     */
    public static long countUsers() {
        String sql = "select count(*) from `zen_user`";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next())
                return resultSet.getLong(1);
        } catch (SQLException e) {
            log.error("", e);
        }
        return 0L;
    }

    public static List<ZenUser> listUsers(int page, int max) {
        // Page is zero-based and the offset is page times max; page=2 with max=20 gives limit
        // 40,20. An empty page yields an empty list, while a query error yields null.
        String sql = "select `id`,`open_id`,`nick`,`tag`,`avatar`,`username` from `zen_user` limit " + page * max + "," + max;
        List<ZenUser> users = new ArrayList<>();
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ResultSet res = ps.executeQuery();
            while (res.next()) {
                ZenUser user = new ZenUser();
                user.setId(res.getString(1));
                user.setOpenId(res.getString(2));
                user.setNick(res.getString(3));
                user.setTag(res.getLong(4));
                user.setAvatar(res.getString(5));
                user.setUsername(res.getString(6));
                users.add(user);
            }
            return users;
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * An empty or null key falls back to the first page of listUsers; otherwise the key is wrapped
     * in % so it matches anywhere in nick or username, newest ids first.
     */
    public static List<ZenUser> searchUsers(String key, int max) {
        if (Strings.isNullOrEmpty(key))
            return listUsers(0, max);
        key = "%" + key + "%";
        // The column order here differs from mapUser, so rows are mapped by hand.
        String sql = "SELECT `id`,`username`,`nick`,`open_id`,`tag`,`avatar` FROM `zen_user` WHERE `nick` LIKE ? or `username` LIKE ? ORDER BY id DESC LIMIT 0," + max;
        List<ZenUser> users = new ArrayList<>();
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, key);
            ps.setString(2, key);
            ResultSet res = ps.executeQuery();
            while (res.next()) {
                ZenUser user = new ZenUser();
                user.setId(res.getString(1));
                user.setUsername(res.getString(2));
                String nick = res.getString(3);
                long tag;
                // Users carrying the FORBIDDEN bits get a marker prefixed to their nick so they
                // stand out in results; the tag is read from column 5 before column 4 only because
                // the nick check needs it first.
                if (TagKit.contain(tag = res.getLong(5), UserBasicTag.FORBIDDEN.value()))
                    nick = "！" + nick;
                user.setNick(nick);
                user.setOpenId(res.getString(4));
                user.setTag(tag);
                user.setAvatar(res.getString(6));
                users.add(user);
            }
            return users;
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Merges onto the stored row: only non-null fields that differ replace the stored ones; with
     * nick null and a new email, the stored nick is kept and only email changes. An unknown id
     * returns without writing.
     */
    public static void updateBasicInfo(ZenUser user) {
        ZenUser dbUser = findById(user.getId());
        if (dbUser == null)
            return;
        if (user.getNick() != null && !user.getNick().equals(dbUser.getNick()))
            dbUser.setNick(user.getNick());

        if (user.getEmail() != null && !user.getEmail().equals(dbUser.getEmail()))
            dbUser.setEmail(user.getEmail());
        if (user.getAvatar() != null && !user.getAvatar().equals(dbUser.getAvatar()))
            dbUser.setAvatar(user.getAvatar());

        String sql = "update `zen_user` set nick=?,email=?,avatar=?,update_gmt=? where id=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, dbUser.getNick());
            ps.setString(2, dbUser.getEmail());
            ps.setString(3, dbUser.getAvatar());
            ps.setLong(4, DateKit.now());
            ps.setString(5, dbUser.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }

    }

    /**
     * Always returns true, since updateColumn logs failures instead of reporting them.
     */
    public static boolean bindMobile(String uid, String mobile) {
        updateColumn("mobile", uid, mobile);
        return true;
    }

    /**
     * Arguments arrive as value then uid and are reordered into updateColumn's column, uid, value
     * order.
     */
    public static void bindOpenId(String openId, String uid) {
        updateColumn("open_id", uid, openId);
    }

    public static void bindUnionId(String unionId, String uid) {
        updateColumn("union_id", uid, unionId);
    }

    /**
     * The meta map is stored as a JSON string; mapUser parses it back.
     */
    public static void updateMeta(ZenUser user) {
        String sql = "update `zen_user` set meta=?,update_gmt=? where id=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, JsonKit.stringify(user.getMeta()));
            ps.setLong(2, DateKit.now());
            ps.setString(3, user.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    /**
     * tag must be non-null because setLong unboxes it.
     */
    public static void updateTag(String uid, Long tag) {
        String sql = "update `zen_user` set tag=?,update_gmt=? where id=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setLong(1, tag);
            ps.setLong(2, DateKit.now());
            ps.setString(3, uid);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    private static void updateColumn(String column, String uid, String val) {
        // The column name is placed into the SQL text rather than bound, so callers pass fixed
        // column names; every caller in this class passes a literal.
        String sql = "update `zen_user` set " + column + "=?,update_gmt=? where id=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, val);
            ps.setLong(2, DateKit.now());
            ps.setString(3, uid);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    public static void updatePassword(String uid, String plain) {
        // 库中不能存放明文密码
        updateColumn("pwd", uid, CryptoKit.sha256(plain));
    }

    /**
     * Returns false for a missing username and also when the query fails.
     */
    public static boolean existsByUsername(String username) {
        String sql = "select `id` from `zen_user` where `username`=? limit 0,1";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, username);
            ResultSet res = ps.executeQuery();
            if (res.next())
                return true;
        } catch (SQLException e) {
            log.error("", e);
        }
        return false;
    }

    public static ZenUser findByOpenIdAndTag(String open, int tag) {
        return findByFieldAndTag(open, "open_id", tag);
    }

    /**
     * 根据openId和source，找用户
     *
     * @param open   openId
     * @param source 来源
     * @return ZenUser
     */
    public static ZenUser findByOpenIdAndSource(String open, String source) {
        // Returns the first matching row only; the while loop returns on its first pass.
        String sql = "select `id`,`nick`,`username`,`mobile`,`tag`,`open_id`,`email`,`avatar`,`meta`,`union_id` from `zen_user` where open_id=? and fm=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, open);
            ps.setString(2, source);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                return mapUser(resultSet);
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    public static ZenUser findByUnionIdAndTag(String union, int tag) {
        return findByFieldAndTag(union, "union_id", tag);
    }

    /**
     * 根据mobile和source，找用户
     *
     * @param mobile mobile
     * @param source 来源
     * @return ZenUser
     */
    private static ZenUser findByMobileAndSource(String mobile, String source) {
        String sql = "select `id`,`nick`,`username`,`mobile`,`tag`,`open_id`,`email`,`avatar`,`meta`,`union_id` from `zen_user` where mobile=? and fm=?";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, mobile);
            ps.setString(2, source);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                return mapUser(resultSet);
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * 根据mobile和source，找用户
     *
     * @param mobile mobile
     * @param source 来源
     * @param tag    查询条件
     * @return ZenUser
     */
    private static ZenUser findByMobileAndSourceAndTag(String mobile, String source, int tag) {
        // tag&v=v keeps rows whose tag contains all bits of v; with v=4, a tag of 6 matches and a
        // tag of 3 does not.
        long v = TagKit.getValue(tag);
        String sql = "select `id`,`nick`,`username`,`mobile`,`tag`,`open_id`,`email`,`avatar`,`meta`,`union_id` from `zen_user` where mobile=? and fm=? and tag&" + v + "=" + v;
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, mobile);
            ps.setString(2, source);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                return mapUser(resultSet);
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * The value is bound as a parameter, while the column name and tag value are written into the
     * SQL; only the first match is returned.
     */
    private static ZenUser findByFieldAndTag(String value, String column, int tag) {
        long tagVal = TagKit.getValue(tag);
        String sql = "select `id`,`nick`,`username`,`mobile`,`tag`,`open_id`,`email`,`avatar`,`meta`,`union_id` from `zen_user` where " + //
                column + "=? and tag&" + tagVal + "=" + tagVal;
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, value);
            ResultSet res = ps.executeQuery();
            if (res.next())
                return mapUser(res);
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * The selected column order must match the indexes mapUser reads.
     */
    public static ZenUser findById(String uid) {
        return findUserBySql("select `id`,`nick`,`username`,`mobile`,`tag`,`open_id`," +//
                "`email`,`avatar`,`meta`,`union_id` from `zen_user` where id=? limit 1", uid);
    }

    public static ZenUser findByUsername(String username) {
        return findUserBySql("select `id`,`nick`,`username`,`mobile`,`tag`,`open_id`,`email`,`avatar`,`meta`,`union_id` from `zen_user` where username=? limit 1", username);
    }

    /**
     * Returns the stored password hash; null for an empty username, no matching row, or a query
     * error.
     */
    public static String getPasswordByUsername(String username) {
        if (Strings.isNullOrEmpty(username))
            return null;

        String sql = "select pwd from `zen_user` where username=? limit 1";
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, username);
            ResultSet res = ps.executeQuery();
            if (res.next())
                return res.getString(1);
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    public static ZenUser findByMobileAndTag(String phone, int tag) {
        // Input that fails the phone pattern returns null without a query.
        if (!PatternKit.isPhone(phone))
            return null;
        return findByFieldAndTag(phone, "mobile", tag);
    }

    public static ZenUser findByPhoneAndSourceAndTag(String phone, String source, int tag) {
        if (!PatternKit.isPhone(phone))
            return null;
        return findByMobileAndSourceAndTag(phone, source, tag);
    }

    public static ZenUser findByPhoneAndSource(String phone, String source) {
        if (!PatternKit.isPhone(phone))
            return null;
        return findByMobileAndSource(phone, source);
    }

    /**
     * Binds one string argument and maps the first row; null when there are no rows or the query
     * fails.
     */
    private static ZenUser findUserBySql(String sql, String arg) {
        try (DbConnection conn = new DbConnection(true)) {
            PreparedStatement ps = conn.prepare(sql);
            ps.setString(1, arg);
            ResultSet res = ps.executeQuery();
            while (res.next()) {
                return mapUser(res);
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Reads columns 1 to 10 by position in the order id, nick, username, mobile, tag, open_id,
     * email, avatar, meta, union_id, so every query passed here must select exactly that order.
     */
    private static ZenUser mapUser(ResultSet res) throws SQLException {
        ZenUser user = new ZenUser();
        user.setId(res.getString(1));
        user.setNick(res.getString(2));

        user.setUsername(res.getString(3));
        user.setMobile(res.getString(4));
        user.setTag(res.getLong(5));
        user.setOpenId(res.getString(6));
        user.setEmail(res.getString(7));
        user.setAvatar(res.getString(8));

        String json = res.getString(9);
        user.setUnionId(res.getString(10));
        // Meta is set only when the JSON text is non-empty; otherwise the user's meta is left as
        // ZenUser initializes it.
        if (StringKit.isNotEmpty(json))
            user.setMeta(JsonKit.parseAsStringMap(json));
        return user;
    }
}
