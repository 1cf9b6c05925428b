// Stand-in for the platform API (kd.bos.db): runs SQL through JDBC on the H2 database named by the system property
// kd.db.url (one connection per thread, shared by every route), creates the classpath schema/*.sql tables on first
// open, and hands out ids from a database sequence.
package kd.bos.db;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:ict;DB_CLOSE_DELAY=-1";
    private static final String ID_SEQUENCE = "KD_ID_SEQ";
    private static final ThreadLocal<String> URL = new ThreadLocal<>();
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final Set<String> OPENED = new HashSet<>();

    /** The thread's connection to the database of kd.db.url (stand-in plumbing, used by TX). */
    public static Connection connection() {
        String url = System.getProperty("kd.db.url", DEFAULT_URL);
        if (url.equals(URL.get())) {
            return CONNECTION.get();
        }
        try {
            Connection old = CONNECTION.get();
            if (old != null) {
                old.close();
            }
            Connection conn = DriverManager.getConnection(url, "sa", "");
            synchronized (OPENED) {
                if (OPENED.add(url)) {
                    createSchema(conn);
                }
            }
            CONNECTION.set(conn);
            URL.set(url);
            return conn;
        } catch (Exception e) {
            throw new RuntimeException("cannot open database " + url + ": " + e.getMessage(), e);
        }
    }

    /** The classpath files schema/*suffix, host* first, then ict*, by name (stand-in plumbing, used by EntityMetadataCache). */
    public static List<File> schemaFiles(String suffix) throws Exception {
        List<File> files = new ArrayList<>();
        Enumeration<URL> dirs = DB.class.getClassLoader().getResources("schema");
        while (dirs.hasMoreElements()) {
            File[] list = new File(dirs.nextElement().toURI()).listFiles((d, name) -> name.endsWith(suffix));
            Collections.addAll(files, list == null ? new File[0] : list);
        }
        files.sort(Comparator.comparing((File f) -> f.getName().startsWith("host") ? 0 : f.getName().startsWith("ict") ? 1 : 2)
                .thenComparing(File::getName));
        return files;
    }

    private static void createSchema(Connection conn) throws Exception {
        try (Statement st = conn.createStatement()) {
            for (File file : schemaFiles(".sql")) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                for (String sql : text.split(";[ \\t]*(\\r?\\n|$)")) {
                    if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE + " START WITH 1000000000");
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        PreparedStatement ps = connection().prepareStatement(text);
        setParams(ps, params);
        return ps;
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static RuntimeException fail(SQLException e, String sql) {
        return new RuntimeException(e.getMessage() + " [SQL: " + sql + "]", e);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
                types[i] = dataType(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue()) : v;
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(names, types), rows);
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.AnyType;
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                setParams(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static long genLongId(String table) {
        return genLongIds(table, 1)[0];
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        try (PreparedStatement ps = connection().prepareStatement("SELECT NEXT VALUE FOR " + ID_SEQUENCE)) {
            for (int i = 0; i < count; i++) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    ids[i] = rs.getLong(1);
                }
            }
            return ids;
        } catch (SQLException e) {
            throw fail(e, "NEXT VALUE FOR " + ID_SEQUENCE);
        }
    }
}
