/*
 * Keeps a local SQLite file as a cache and outbound queue, plus an optional direct MySQL
 * connection built from the "database" config section. init must run before any other method,
 * because every cache and queue method uses the SQLite connection it opens. The cache methods
 * upsert one timestamped row per key. pending_push works as a queue: addPendingPush appends,
 * getPendingPushes reads the oldest rows and markPushDone deletes them one at a time. The MySQL
 * methods go through ensureMysql, which checks the connection and reconnects from the stored URL
 * and credentials.
 */
package com.torlevel.admin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

// SQLite本地库和/或MySQL直连管理
public class LocalDB {

    private final McswAdminPlugin plugin;

    /**
     * Opened once by initSQLite and shared by every cache and queue method; it stays null if
     * opening fails.
     */
    private Connection sqliteConn;

    // MySQL连接
    private Connection mysqlConn;
    /**
     * Set only when both name and user are configured, so a null URL tells ensureMysql that MySQL
     * is off and no reconnect is tried.
     */
    private String mysqlUrl;
    private String mysqlUser;
    private String mysqlPass;

    public LocalDB(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    // 初始化SQLite+MySQL
    public void init() {
        initSQLite();
        initMySQL();
    }

    private void initSQLite() {
        try {
            // The database file is local.db inside the plugin's data folder, so it persists across
            // restarts.
            String dbPath = plugin.getDataFolder().getAbsolutePath() + "/local.db";
            sqliteConn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            try (Statement st = sqliteConn.createStatement()) {
                // IF NOT EXISTS keeps existing rows when init runs on an existing file; the
                // primary keys let the INSERT OR REPLACE calls below keep one row per name, id or
                // uuid.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS sync_state (table_name TEXT PRIMARY KEY, last_sync TEXT)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS cached_auth (name TEXT PRIMARY KEY, allowed INTEGER, reason TEXT, updated TEXT)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS cached_command (id INTEGER PRIMARY KEY, command TEXT, status INTEGER, updated TEXT)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS cached_perm (uuid TEXT PRIMARY KEY, grp TEXT, updated TEXT)");
                // AUTOINCREMENT gives rising ids, so ORDER BY id in getPendingPushes returns rows
                // in insertion order.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pending_push (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, payload TEXT, created TEXT)");
            }
            plugin.getLogger().info("SQLite本地数据库已初始化");
        } catch (SQLException e) {
            plugin.getLogger().severe("SQLite初始化失败: " + e.getMessage());
        }
    }

    private void initMySQL() {
        ConfigurationSection db = plugin.getConfig().getConfigurationSection("database");
        if (db == null) {
            plugin.getLogger().info("数据库配置缺失，MySQL直连已禁用");
            return;
        }

        String host = db.getString("host", "127.0.0.1");
        int port = db.getInt("port", 3306);
        String name = db.getString("name", "");
        String user = db.getString("user", "");
        String pass = db.getString("pass", "");

        // An empty name or user leaves mysqlUrl null, which keeps MySQL off for the whole run,
        // including later reconnect attempts.
        if (name.isEmpty() || user.isEmpty()) {
            plugin.getLogger().info("数据库配置不完整，MySQL已禁用");
            return;
        }

        try {
            String url = "jdbc:mysql://" + host + ":" + port + "/" + name + "?useSSL=false&characterEncoding=utf8&connectTimeout=5000&socketTimeout=10000&autoReconnect=true";
            this.mysqlUrl = url;
            this.mysqlUser = user;
            this.mysqlPass = pass;
            mysqlConn = DriverManager.getConnection(url, user, pass);
            plugin.getLogger().info("MySQL已连接: " + host + ":" + port + "/" + name);
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL连接失败: " + e.getMessage());
        }
    }

    // SQLite连接
    public Connection getSqliteConn() {
        return sqliteConn;
    }

    // 确保MySQL连接有效，无效时自动重连
    private void ensureMysql() {
        // A null URL means MySQL was never configured, so mysqlConn stays null.
        if (mysqlUrl == null) return;
        try {
            // isValid waits up to 3 seconds; a stale connection is closed before a new one
            // replaces it.
            if (mysqlConn == null || !mysqlConn.isValid(3)) {
                if (mysqlConn != null) try { mysqlConn.close(); } catch (SQLException ignored) {}
                mysqlConn = DriverManager.getConnection(mysqlUrl, mysqlUser, mysqlPass);
                plugin.getLogger().info("MySQL已重连");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL重连失败: " + e.getMessage());
            // Clearing the field makes getMysqlConn return null and hasMysql false until a later
            // call reconnects.
            mysqlConn = null;
        }
    }

    // MySQL连接（自动检测并重连）
    public Connection getMysqlConn() {
        ensureMysql();
        return mysqlConn;
    }

    // 是否有MySQL直连能力
    public boolean hasMysql() {
        // Checking availability can itself open a new connection, because it goes through
        // ensureMysql.
        ensureMysql();
        return mysqlConn != null;
    }

    // 缓存审批结果到SQLite
    public void cacheAuth(String name, boolean allowed, String reason) {
        String now = nowStr();
        try (PreparedStatement ps = sqliteConn.prepareStatement(
                "INSERT OR REPLACE INTO cached_auth (name, allowed, reason, updated) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, name);
            // The INTEGER column stores allowed as 1 or 0; a null reason is stored as an empty
            // string.
            ps.setInt(2, allowed ? 1 : 0);
            ps.setString(3, reason != null ? reason : "");
            ps.setString(4, now);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // 缓存命令
    public void cacheCommand(long id, String command) {
        String now = nowStr();
        try (PreparedStatement ps = sqliteConn.prepareStatement(
                "INSERT OR REPLACE INTO cached_command (id, command, status, updated) VALUES (?, ?, 0, ?)")) {
            ps.setLong(1, id);
            ps.setString(2, command);
            ps.setString(3, now);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // 缓存权限
    public void cachePerm(String uuid, String group) {
        String now = nowStr();
        try (PreparedStatement ps = sqliteConn.prepareStatement(
                "INSERT OR REPLACE INTO cached_perm (uuid, grp, updated) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid);
            ps.setString(2, group != null ? group : "");
            ps.setString(3, now);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // 添加待推送数据
    public void addPendingPush(String type, String payload) {
        String now = nowStr();
        try (PreparedStatement ps = sqliteConn.prepareStatement(
                "INSERT INTO pending_push (type, payload, created) VALUES (?, ?, ?)")) {
            ps.setString(1, type);
            ps.setString(2, payload);
            ps.setString(3, now);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // 获取待推送数据
    public List<Map<String, Object>> getPendingPushes() {
        // Returns at most the 100 oldest rows as maps with keys id (Long), type and payload; on an
        // SQL error, whatever rows were read so far are returned.
        List<Map<String, Object>> list = new ArrayList<>();
        try (PreparedStatement ps = sqliteConn.prepareStatement(
                "SELECT id, type, payload FROM pending_push ORDER BY id ASC LIMIT 100");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> m = new HashMap<>();
                m.put("id", rs.getLong("id"));
                m.put("type", rs.getString("type"));
                m.put("payload", rs.getString("payload"));
                list.add(m);
            }
        } catch (SQLException ignored) {}
        return list;
    }

    // 标记推送完成并删除
    public void markPushDone(long id) {
        // Rows that are never deleted here come back on the next getPendingPushes call.
        try (PreparedStatement ps = sqliteConn.prepareStatement(
                "DELETE FROM pending_push WHERE id = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // 直连MySQL写入审批结果
    public void writeMysqlAuth(String username, boolean allowed, String reason) {
        // Returns without writing or queueing anything when no MySQL connection can be had.
        Connection conn = getMysqlConn();
        if (conn == null) return;
        try {
            // 更新sys_player表状态
            int status = allowed ? 1 : 2;
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE sys_player SET status = ? WHERE username = ?")) {
                ps.setInt(1, status);
                ps.setString(2, username);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL写入审批结果失败: " + e.getMessage());
        }
    }

    // 直连MySQL写入权限
    public void writeMysqlPerm(String uuid, String group) {
        Connection conn = getMysqlConn();
        if (conn == null) return;
        try {
            // 从sys_player查uid，写入sys_player_perm
            long uid = 0;
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT uid FROM sys_player WHERE uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) uid = rs.getLong("uid");
                }
            }
            if (uid > 0) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO sys_player_perm (uid, perm, value, updated_at) VALUES (?, 'group', ?, NOW()) ON DUPLICATE KEY UPDATE value = VALUES(value), updated_at = NOW()")) {
                    ps.setLong(1, uid);
                    ps.setString(2, group);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ignored) {}
    }

    // 关闭所有连接
    public void close() {
        // Each close has its own try, so a failure closing SQLite does not stop the MySQL close.
        try {
            if (sqliteConn != null) sqliteConn.close();
        } catch (SQLException ignored) {}
        try {
            if (mysqlConn != null) mysqlConn.close();
        } catch (SQLException ignored) {}
    }

    private static String nowStr() {
        // Fixed-width yyyy-MM-dd HH:mm:ss text in local time sorts the same way as the times it
        // records.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
