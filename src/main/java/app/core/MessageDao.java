/*
 * Static data access for the zen_message table. Each method borrows a connection through
 * DbConnection(true), so it uses the zen pool when one exists, and releases it with
 * try-with-resources. The status column drives the flow: insertMessage writes 0, listUnsent picks
 * status 0 rows, existsPending treats anything below 2 as pending, and listByRecipient shows only
 * statuses above 1. When there are no unsent rows, listUnsent falls back to status 1 rows whose
 * update time is older than the 1800-unit cutoff in listStale. Every SQLException is logged and
 * turned into null, false, an empty list or a no-op instead of being thrown.
 */
package app.core;

import com.velsavan.ZenMessage;
import com.velsavan.domain.MessageDO;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 消息写库
 */
@Slf4j
public class MessageDao {
  /**
   * 根据编号删除消息
   * <pre>
   * DELETE FROM `zen_message`  WHERE `id`=#{id}
   * </pre>
   */
  public static void deleteMessage(final String id) {
    // A missing id affects no rows and is not reported to the caller.
    final String sql = "delete from `zen_message` where `id`=?";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setString(1, id);
      stmt.executeUpdate();
    } catch (final SQLException e) {
      log.error("", e);
    }
  }

  /**
   * 添加一条新的消息
   * <pre>
   * INSERT INTO `zen_message`(`id`,`template_id`,`title`,`content`,`from`,`to`,`status`,`link`,`mobile`,`create_gmt`,`update_gmt`)VALUES(#{id},#{tid},#{title},#{content},#{from},#{to},#{status},#{link},#{mobile},#{cgmt},#{ugmt})
   * </pre>
   */
  public static String insertMessage(final ZenMessage message, final String to) {
    // The same timestamp fills create_gmt and update_gmt, so a new row starts with equal values.
    // The generated id is returned on success and null after an SQLException.
    final long now = DateKit.now();
    final String id = StringKit.objectId();
    final String sql =
        "INSERT INTO `zen_message`(`id`,`template_id`,`title`,`content`,`from`,`to`,`status`,"
            + "`link`,`mobile`,`create_gmt`,`update_gmt`)VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setString(1, id);
      stmt.setString(2, message.getTemplateId());
      stmt.setString(3, message.getTitle());
      stmt.setString(4, message.getContent());
      stmt.setString(5, message.getFrom());
      stmt.setString(6, to);
      // New rows start at status 0, which is the state listUnsent selects.
      stmt.setInt(7, 0);
      stmt.setString(8, message.getLink());
      stmt.setString(9, message.getMobile());
      stmt.setLong(10, now);
      stmt.setLong(11, now);
      stmt.executeUpdate();
      return id;
    } catch (final SQLException e) {
      log.error("", e);
    }
    return null;
  }

  /**
   * 更新消息状态
   * <pre>
   * UPDATE `zen_message` SET `status`=#{status},`update_gmt`=#{ugmt} WHERE `id`=#{id}
   * </pre>
   */
  public static void updateStatus(final String id, final int status) {
    // update_gmt is refreshed on every status change; listStale compares against this column, so
    // any update restarts the staleness wait.
    final String sql = "update `zen_message` set `status`=?,`update_gmt`=? where `id`=?";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setInt(1, status);
      stmt.setLong(2, DateKit.now());
      stmt.setString(3, id);
      stmt.executeUpdate();
    } catch (final SQLException e) {
      log.error("", e);
    }
  }

  /**
   * 判断该消息是否需要发送
   * <pre>
   * SELECT `id` FROM `zen_message` WHERE `id`=#{id} and `status`<2
   * </pre>
   */
  public static boolean existsPending(final String id) {
    // A null or empty id returns false without touching the database.
    if (StringKit.isEmpty(id)) {
      return false;
    }
    final String sql = "SELECT `id` FROM `zen_message` WHERE `id`=? and `status`<2";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setString(1, id);
      // One matching row is enough; any status below 2 counts as pending.
      if (stmt.executeQuery().next()) {
        return true;
      }
    } catch (final SQLException e) {
      log.error("", e);
    }
    return false;
  }

  /**
   * 根据编号获取消息
   */
  public static MessageDO findById(final String id) {
    // Returns null for an empty id, for no matching row, and after an SQLException.
    if (StringKit.isEmpty(id)) {
      return null;
    }
    final String sql = "SELECT `id`,`title`,`content`,`from`,`to`,`link`,`template_id`,`mobile`,`create_gmt` FROM "
        + "`zen_message` WHERE `id`=?";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setString(1, id);
      final ResultSet set = stmt.executeQuery();
      if (set.next()) {
        final MessageDO mvo = new MessageDO();
        mvo.setId(set.getString(1));
        mvo.setTitle(set.getString(2));
        mvo.setContent(set.getString(3));
        mvo.setFrom(set.getString(4));
        mvo.setTo(set.getString(5));
        mvo.setLink(set.getString(6));
        // The template_id column is stored in the templateName property.
        mvo.setTemplateName(set.getString(7));
        mvo.setMobile(set.getString(8));
        mvo.setCreateGmt(set.getLong(9));
        return mvo;
      }
    } catch (final SQLException e) {
      log.error("", e);
    }
    return null;
  }

  /**
   * 获取一批未发送的消息
   * <pre>
   * SELECT `id`,`title`,`content`,`from`,`to`,`link`,`template_id`,`mobile`,`create_gmt` FROM
   * `zen_message` WHERE `status`=0 order by `id` desc LIMIT 0,100
   * </pre>
   */
  public static List<MessageDO> listUnsent() {
    final List<MessageDO> list = new ArrayList<>();
    // Newest ids come first, capped at 100 rows per call.
    final String sql = "SELECT `id`,`title`,`content`,`from`,`to`,`link`,`template_id`,`mobile`,`create_gmt` "
        + "FROM `zen_message` WHERE `status`=0 order by `id` desc LIMIT 0,100";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      final ResultSet set = stmt.executeQuery();
      while (set.next()) {
        final MessageDO mvo = new MessageDO();
        mvo.setId(set.getString(1));
        mvo.setTitle(set.getString(2));
        mvo.setContent(set.getString(3));
        mvo.setFrom(set.getString(4));
        mvo.setTo(set.getString(5));
        mvo.setLink(set.getString(6));
        mvo.setTemplateName(set.getString(7));
        mvo.setMobile(set.getString(8));
        mvo.setCreateGmt(set.getLong(9));
        list.add(mvo);
      }
    } catch (final SQLException e) {
      log.error("message sql", e);
    }
    // 如果没有未发送的消息，那么从失效很久的已标记为发送的状态中找一些消息重新发送
    if (list.isEmpty()) {
      return listStale();
    }
    return list;
  }

  /**
   * 获取一批长时间未发出的消息
   * <pre>
   * SELECT `id`,`title`,`content`,`from`,`to`,`link`,`template_id`,`mobile`,`create_gmt` FROM
   * `zen_message` WHERE `status`=1 and `update_gmt`&lt;? order by `id` asc LIMIT 0,100
   * </pre>
   */
  private static List<MessageDO> listStale() {
    final List<MessageDO> list = new ArrayList<>();
    // The cutoff uses the same DateKit.now units that fill update_gmt. For example, now = 10000
    // gives a cutoff of 8200, so only status 1 rows with update_gmt below 8200 are returned,
    // oldest id first, at most 100.
    final long stale = DateKit.now() - 1800;
    final String sql = "SELECT `id`,`title`,`content`,`from`,`to`,`link`,`template_id`,`mobile`,`create_gmt` "
        + "FROM `zen_message` WHERE `status`=1 and `update_gmt`<? order by `id` asc LIMIT 0,100";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setLong(1, stale);
      final ResultSet set = stmt.executeQuery();
      while (set.next()) {
        final MessageDO mvo = new MessageDO();
        mvo.setId(set.getString(1));
        mvo.setTitle(set.getString(2));
        mvo.setContent(set.getString(3));
        mvo.setFrom(set.getString(4));
        mvo.setTo(set.getString(5));
        mvo.setLink(set.getString(6));
        mvo.setTemplateName(set.getString(7));
        mvo.setMobile(set.getString(8));
        mvo.setCreateGmt(set.getLong(9));
        list.add(mvo);
      }
    } catch (final SQLException e) {
      log.error("", e);
    }
    return list;
  }

  /**
   * 根据接收者分页获取消息
   * <pre>
   * SELECT `id`,`title`,`content`,`from`,`to`,`link`,`create_gmt` FROM `zen_message` WHERE `to`=? AND `status`>1 order by `id` desc LIMIT ?,?
   * </pre>
   */
  public static List<MessageDO> listByRecipient(final String to, final int page) {
    // Pages are zero-based and 20 rows long: page 0 reads rows 1–20, and page 2 gives offset 40
    // and reads rows 41–60.
    final int size = 20;
    final int offset = page * size;
    final List<MessageDO> list = new ArrayList<>();
    // template_id and mobile are not selected, so those properties stay unset on the returned
    // objects.
    final String sql = "SELECT `id`,`title`,`content`,`from`,`to`,`link`,`create_gmt` FROM `zen_message` WHERE `to`=? "
        + "AND `status`>1 order by `id` desc LIMIT ?,?";
    try (final DbConnection conn = new DbConnection(true);) {
      final PreparedStatement stmt = conn.prepare(sql);
      stmt.setString(1, to);
      stmt.setInt(2, offset);
      stmt.setInt(3, size);
      final ResultSet set = stmt.executeQuery();
      while (set.next()) {
        final MessageDO mvo = new MessageDO();
        mvo.setId(set.getString(1));
        mvo.setTitle(set.getString(2));
        mvo.setContent(set.getString(3));
        mvo.setFrom(set.getString(4));
        mvo.setTo(set.getString(5));
        mvo.setLink(set.getString(6));
        mvo.setCreateGmt(set.getLong(7));
        list.add(mvo);
      }
    } catch (final SQLException e) {
      log.error("", e);
    }
    return list;
  }
}
