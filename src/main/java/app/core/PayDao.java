/*
 * Stores and queries payment records in the zen_pay table, each method opening its own
 * DbConnection. A record is inserted with status 0, moved on by updateStatus or updateResult
 * (which sets status 2), and found by id, order id or status. Status 2 is what isPaid and
 * findPaidIds test for; listUnfinished covers statuses 1 to 3, and findPendingToProcess returns
 * status 0 records or, failing those, stale status 1 records. SQL errors are logged and swallowed,
 * so callers see null, false or an empty or partial list instead of an exception.
 */
package app.core;

import com.velsavan.ZenPay;
import com.velsavan.domain.PayDO;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PayDao {

    /**
     * Deleting an id that does not exist changes nothing and raises no error; SQL failures are
     * only logged.
     */
    public static void deleteById(String id) {
        String sql = "delete from `zen_pay` where `id`=?";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1, id);
            stat.executeUpdate();
        } catch (SQLException e) {
            log.error("",e);
        }
    }

    /**
     * Returns the new record's generated id, or null when the insert fails, so callers must check
     * for null before using it.
     */
    public static String insert(ZenPay pay, String creator) {
        // One timestamp is taken and written to both create_gmt and update_gmt, so a fresh row has
        // them equal.
        long now = DateKit.now();
        String id = StringKit.objectId();
        String sql = "INSERT INTO `zen_pay`(`id`,`order_id`,`channel`,`type`,`status`,`scene`,`amount`,`creator`,`attach`,`open_id`,`app_id`,`create_gmt`,`update_gmt`)" +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // The connection is closed by try-with-resources whether or not the insert succeeds.
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1, id);
            stat.setString(2, pay.getOrderId());
            stat.setString(3, pay.getChannel());
            stat.setInt(4, pay.getType());
            // New records always start at status 0, whatever the ZenPay holds.
            stat.setInt(5, 0);
            stat.setString(6, pay.getScene());
            stat.setLong(7, pay.getAmount());
            stat.setString(8, creator);
            // Attach is kept as a JSON string and parsed back into a map by the find methods.
            stat.setString(9, JsonKit.stringify(pay.getAttach()));
            stat.setString(10, pay.getOpenId());
            stat.setString(11, pay.getAppId());
            stat.setLong(12, now);
            stat.setLong(13, now);
            stat.executeUpdate();
            return id;
        } catch (SQLException e) {
            log.error("",e);
        }
        return null;
    }

    /**
     * Records a result: the map is stored as JSON, status becomes 2 and update_gmt is refreshed,
     * all in one update.
     */
    public static void updateResult(String id, Map<String, Object> result) {
        String sql = "update `zen_pay` set `status`=?,`result`=?,`update_gmt`=? where `id`=?";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setInt(1, 2);
            stat.setString(2, JsonKit.stringify(result));
            stat.setLong(3, DateKit.now());
            stat.setString(4, id);
            stat.executeUpdate();
        } catch (SQLException e) {
            log.error("",e);
        }
    }

    /**
     * Writes whatever status is given without checking the current one; update_gmt is refreshed,
     * so listStale treats the record as recently touched.
     */
    public static void updateStatus(String id, int status) {
        String sql = "update `zen_pay` set `status`=?,`update_gmt`=? where `id`=?";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setInt(1, status);
            stat.setLong(2, DateKit.now());
            stat.setString(3, id);
            stat.executeUpdate();
        } catch (SQLException e) {
            log.error("",e);
        }
    }

    /**
     * Only trade_id and update_gmt change; status is left as it is.
     */
    public static void updateTradeId(String id, String tradeId) {
        String sql = "update `zen_pay` set `trade_id`=?,`update_gmt`=? where `id`=?";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1, tradeId);
            stat.setLong(2, DateKit.now());
            stat.setString(3, id);
            stat.executeUpdate();
        } catch (SQLException e) {
            log.error("",e);
        }
    }

    /**
     * True only when a row with this id has status 2; a missing row and an SQL error both give
     * false.
     */
    public static Boolean isPaid(String id) {
        String sql = "SELECT `id` FROM `zen_pay` WHERE `id`=? AND `status`=2";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1, id);
            ResultSet rs = stat.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            log.error("",e);
        }
        return false;
    }

    public static List<String> findPaidIds(List<String> ids) {
        List<String> result = new ArrayList<>();
        // An empty list returns at once, which also keeps the IN clause from being empty and
        // invalid SQL.
        if (ids.isEmpty()) return result;
        // one bound parameter per id
        String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
        String sql = "SELECT `id` FROM `zen_pay` WHERE `id` IN (" + placeholders + ") AND `status`=?";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            for (int i = 0; i < ids.size(); i++) {
                stat.setString(i + 1, ids.get(i));
            }
            // The status goes after all ids: with 3 ids the SQL reads IN (?,?,?) and status 2
            // binds at index 4.
            stat.setInt(ids.size() + 1, 2);
            ResultSet rs = stat.executeQuery();
            // Only ids found with status 2 come back, in the order the database yields them;
            // unknown ids are simply absent.
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } catch (SQLException e) {
            log.error("",e);
        }
        return result;
    }

    /**
     * Returns the row with the greatest id among those matching order id and type, or null when
     * the order id is null or empty, nothing matches or the query fails. This select leaves out
     * the result column.
     */
    public static PayDO findByOrderIdAndType(String orderId, int type) {
        if (StringKit.isEmpty(orderId)) return null;
        String sql = "SELECT `id`,`order_id`,`channel`,`type`,`status`,`scene`,`amount`,`trade_id`,`creator`,`attach`,`open_id`,`app_id`,`create_gmt`,`update_gmt` FROM `zen_pay` WHERE `order_id`=? AND `type`=? ORDER BY `id` DESC LIMIT 1";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1, orderId);
            stat.setInt(2, type);
            ResultSet rs = stat.executeQuery();
            // Only the first row is read, and LIMIT 1 makes it the only one.
            if(rs.next()){
                PayDO pdo = new PayDO();
                pdo.setId(rs.getString(1));
                pdo.setOrderId(rs.getString(2));
                pdo.setChannel(rs.getString(3));
                pdo.setType(rs.getInt(4));
                pdo.setStatus(rs.getInt(5));
                pdo.setScene(rs.getString(6));
                pdo.setAmount(rs.getLong(7));
                pdo.setTradeId(rs.getString(8));
                pdo.setCreator(rs.getString(9));
                pdo.setAttach(JsonKit.parseAsMap(rs.getString(10)));
                pdo.setOpenId(rs.getString(11));
                pdo.setAppId(rs.getString(12));
                pdo.setCreateGmt(rs.getLong(13));
                pdo.setUpdateGmt(rs.getLong(14));
                return pdo;
            }
        } catch (SQLException e) {
            log.error("",e);
        }
        return null;
    }

    public static PayDO findById(String id) {
        if(StringKit.isEmpty(id)) return null;
        // This select includes result after attach, so every later column index is one higher than
        // in findByOrderIdAndType.
        String sql = "SELECT `id`,`order_id`,`channel`,`type`,`status`,`scene`,`amount`,`trade_id`,`creator`,`attach`,`result`,`open_id`,`app_id`,`create_gmt`,`update_gmt` FROM `zen_pay` WHERE `id`=?";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setString(1,id);
            ResultSet rs = stat.executeQuery();
            // A missing row gives null, as does an empty id, which is rejected before any query
            // runs.
            if(rs.next()){
                PayDO pdo = new PayDO();
                pdo.setId(rs.getString(1));
                pdo.setOrderId(rs.getString(2));
                pdo.setChannel(rs.getString(3));
                pdo.setType(rs.getInt(4));
                pdo.setStatus(rs.getInt(5));
                pdo.setScene(rs.getString(6));
                pdo.setAmount(rs.getLong(7));
                pdo.setTradeId(rs.getString(8));
                pdo.setCreator(rs.getString(9));
                pdo.setAttach(JsonKit.parseAsMap(rs.getString(10)));
                pdo.setResult(JsonKit.parseAsMap(rs.getString(11)));
                pdo.setOpenId(rs.getString(12));
                pdo.setAppId(rs.getString(13));
                pdo.setCreateGmt(rs.getLong(14));
                pdo.setUpdateGmt(rs.getLong(15));
                return pdo;
            }
        } catch (SQLException e) {
            log.error("",e);
        }
        return null;
    }

    /**
     * Prefers up to 100 status 0 records; only when there are none does it fall back to stale
     * status 1 records, so while status 0 records keep arriving the stale ones are not returned.
     */
    public static List<PayDO> findPendingToProcess() {
        List<PayDO> list = listByStatus(0);
        if(list.isEmpty()) return listStale();
        return list;
    }

    public static List<PayDO> listUnfinished() {
        List<PayDO> list = new ArrayList<>();
        // Status 1, 2 or 3, highest id first, capped at 100 rows; the result column is not loaded.
        String sql = "SELECT `id`,`order_id`,`channel`,`type`,`status`,`scene`,`amount`,`trade_id`,`creator`,`attach`,`open_id`,`app_id`,`create_gmt` FROM `zen_pay` WHERE `status`<4 AND `status`>0 order by `id` desc LIMIT 0,100";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                PayDO pdo = new PayDO();
                pdo.setId(rs.getString(1));
                pdo.setOrderId(rs.getString(2));
                pdo.setChannel(rs.getString(3));
                pdo.setType(rs.getInt(4));
                pdo.setStatus(rs.getInt(5));
                pdo.setScene(rs.getString(6));
                pdo.setAmount(rs.getLong(7));
                pdo.setTradeId(rs.getString(8));
                pdo.setCreator(rs.getString(9));
                pdo.setAttach(JsonKit.parseAsMap(rs.getString(10)));
                pdo.setOpenId(rs.getString(11));
                pdo.setAppId(rs.getString(12));
                pdo.setCreateGmt(rs.getInt(13));
                list.add(pdo);
            }
        } catch (SQLException e) {
            // An error ends the loop and returns the rows read so far.
            log.error("message sql", e);
        }
        return list;
    }

    public static List<PayDO> listByStatus(int status) {
        List<PayDO> list = new ArrayList<>();
        // At most 100 rows with the given status, highest id first.
        String sql = "SELECT `id`,`order_id`,`channel`,`type`,`status`,`scene`,`amount`,`trade_id`,`creator`,`attach`,`open_id`,`app_id`,`create_gmt` FROM `zen_pay` WHERE `status`=? order by `id` desc LIMIT 0,100";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setInt(1, status);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                PayDO pdo = new PayDO();
                pdo.setId(rs.getString(1));
                pdo.setOrderId(rs.getString(2));
                pdo.setChannel(rs.getString(3));
                pdo.setType(rs.getInt(4));
                pdo.setStatus(rs.getInt(5));
                pdo.setScene(rs.getString(6));
                pdo.setAmount(rs.getLong(7));
                pdo.setTradeId(rs.getString(8));
                pdo.setCreator(rs.getString(9));
                pdo.setAttach(JsonKit.parseAsMap(rs.getString(10)));
                pdo.setOpenId(rs.getString(11));
                pdo.setAppId(rs.getString(12));
                pdo.setCreateGmt(rs.getInt(13));
                list.add(pdo);
            }
        } catch (SQLException e) {
            log.error("message sql", e);
        }
        return list;
    }

    // status 1 records not updated within the last 1800 time units of DateKit.now()
    private static List<PayDO> listStale() {
        List<PayDO> list = new ArrayList<>();
        // Cutoff example: if DateKit.now() is 10000, records with update_gmt below 8200 qualify.
        long before = DateKit.now() - 1800;
        // Unlike the other lists this sorts by lowest id first.
        String sql = "SELECT `id`,`order_id`,`channel`,`type`,`status`,`scene`,`amount`,`trade_id`,`creator`,`attach`,`open_id`,`app_id`,`create_gmt` FROM `zen_pay` WHERE `status`=1 and `update_gmt`<? order by `id` asc LIMIT 0,100";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement stat = conn.prepare(sql);
            stat.setLong(1, before);
            ResultSet rs = stat.executeQuery();
            while (rs.next()) {
                PayDO pdo = new PayDO();
                pdo.setId(rs.getString(1));
                pdo.setOrderId(rs.getString(2));
                pdo.setChannel(rs.getString(3));
                pdo.setType(rs.getInt(4));
                pdo.setStatus(rs.getInt(5));
                pdo.setScene(rs.getString(6));
                pdo.setAmount(rs.getLong(7));
                pdo.setTradeId(rs.getString(8));
                pdo.setCreator(rs.getString(9));
                pdo.setAttach(JsonKit.parseAsMap(rs.getString(10)));
                pdo.setOpenId(rs.getString(11));
                pdo.setAppId(rs.getString(12));
                pdo.setCreateGmt(rs.getInt(13));
                list.add(pdo);
            }
        } catch (SQLException e) {
            log.error("",e);
        }
        return list;
    }

}
