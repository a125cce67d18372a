/*
 * Reads and writes flow data through JDBC, plus one lookup in the "flows" config object. Each
 * database method opens its own DbConnection(true) in try-with-resources, binds parameters by
 * position and maps rows into FlowConfig. listEnabledFlows logs SQL errors and returns whatever it
 * has collected. insertFlow, updateFlowStatus and listFlowsByApp rethrow as RuntimeException, so
 * callers must handle failures themselves.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.domain.FlowConfig;
import com.velsavan.domain.FlowDO;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 流程数据访问类。
 */
@Slf4j
public class FlowDao {

    /**
     * Reverse lookup over a config object mapping key to path: it returns the first key whose
     * value equals path. For {"f1":"/a","f2":"/b"} and path "/b" it returns "f2". It returns null
     * when the config is absent or nothing matches, and a null path throws.
     */
    public static String findFlowIdByPath(String path) {
        JsonObject flows = ConfigKit.self("flows");
        if(flows == null) {
            return null;
        }
        for(String k : flows.keySet()) {
            if(path.equals(flows.get(k).getAsString())) {
                return k;
            }
        }
        return null;
    }

    public static List<FlowConfig> listEnabledFlows() {
        List<FlowConfig> list = new ArrayList<>();
        String sql = "SELECT `id`,`path` FROM `zen_flow` WHERE `app`=? AND `enable`=1";
        try(DbConnection conn = new DbConnection(true)) {
            PreparedStatement statement = conn.prepare(sql);
            // Rows are limited to the current application from AppConfig.
            statement.setString(1, AppConfig.getAppName());
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                FlowConfig flow = new FlowConfig();
                flow.setId(rs.getString(1));
                flow.setPath(rs.getString(2));
                // Set to 1 unconditionally because the query returns only rows with enable=1.
                flow.setEnable(1);
                list.add(flow);
            }
        }
        catch (SQLException e) {
            // The error is logged, not thrown; the returned list holds any rows read before it
            // failed, or is empty.
            log.error("flow sql", e);
        }
        return list;
    }

    public static String insertFlow(FlowDO flow) {
        // An id is generated only when blank, and it is written back into the caller's object, so
        // the returned id and flow.getId() agree.
        if(StringKit.isEmpty(flow.getId())) {
            flow.setId(StringKit.objectId());
        }
        // One timestamp fills both create_gmt and update_gmt, so a new row starts with equal
        // values.
        long timestamp = DateKit.now();
        String sql = "INSERT INTO `zen_flow`(`id`,`target_id`,`flow_id`,`creator`,`params`,`status`,`create_gmt`,`update_gmt`)VALUES(?,?,?,?,?,?,?,?)";
        try(DbConnection connection = new DbConnection(true)) {
            PreparedStatement statement = connection.prepare(sql);
            statement.setString(1, flow.getId());
            statement.setString(2, flow.getTargetId());
            statement.setString(3, flow.getFlowId());
            statement.setString(4, flow.getCreator());
            statement.setString(5, flow.getParams());
            statement.setInt(6, flow.getStatus());
            statement.setLong(7, timestamp);
            statement.setLong(8, timestamp);
            statement.executeUpdate();
        }
        catch (SQLException e) {
            log.error("", e);
            // Rethrown so a caller never receives an id for a row that was not inserted.
            throw new RuntimeException(e);
        }
        return flow.getId();
    }

    public static FlowConfig getFlow(String flowId) {
        return null;
    }

    public static void updateFlowStatus(String id, int status) {
        // An id that matches no row updates zero rows and raises no error.
        String sql = "update `zen_flow` set `status`=?,`update_gmt`=? where `id`=?";
        try(DbConnection connection = new DbConnection(true)) {
            PreparedStatement statement = connection.prepare(sql);
            statement.setInt(1, status);
            statement.setLong(2, DateKit.now());
            statement.setString(3, id);
            statement.executeUpdate();
        }
        catch (SQLException e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every flow of the given app from thor_flow, enabled or not, copying hook and params
     * as raw strings.
     */
    public static List<FlowConfig> listFlowsByApp(String app) {
        List<FlowConfig> list = new ArrayList<>();
        String sql = "SELECT `id`,`title`,`path`,`hook`,`params` FROM `thor_flow` WHERE `app`=?";
        try(DbConnection connection = new DbConnection(true)) {
            PreparedStatement statement = connection.prepare(sql);
            statement.setString(1, app);
            ResultSet rs = statement.executeQuery();
            FlowConfig flow;
            while (rs.next()) {
                flow = new FlowConfig();
                flow.setId(rs.getString(1));
                flow.setTitle(rs.getString(2));
                flow.setPath(rs.getString(3));
                flow.setHook(rs.getString(4));
                flow.setParams(rs.getString(5));
                list.add(flow);
            }
        }
        catch (SQLException e) {
            // Unlike listEnabledFlows, failures propagate unlogged.
            throw new RuntimeException(e);
        }
        return list;
    }
}
