package kd.fi.ict;

import java.math.BigDecimal;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;

/** The tests' database: a fresh in-memory one per test, loaded with a data file, read back as text. */
public final class TestDb {

    private TestDb() {
    }

    /** a new database with the tables, loaded with src/test/resources/FILE */
    public static void open(String file) throws Exception {
        // A random name gives each open its own H2 in-memory database. DB_CLOSE_DELAY=-1 keeps it
        // alive after connections close.
        System.setProperty("kd.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Launcher.load("src/test/resources/" + file);
    }

    public static void execute(String sql, Object... params) {
        DB.execute(DBRoute.of("fi"), sql, params);
    }

    /** the rows: columns joined by ' ', rows by ',', numbers without trailing zeros; "" when none */
    public static String query(String sql) {
        return DB.query(DBRoute.of("fi"), sql, new Object[0], rs -> {
            StringBuilder text = new StringBuilder();
            // The separator is empty before the first row and a comma after, so no rows gives "".
            for (String sep = ""; rs.next(); sep = ",") {
                text.append(sep);
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // For example, 30.00 strips to 3E+1 and toPlainString prints it as "30". Null
                    // columns print as "null".
                    text.append(i > 1 ? " " : "").append(value instanceof BigDecimal
                            ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
            }
            return text.toString();
        });
    }
}
