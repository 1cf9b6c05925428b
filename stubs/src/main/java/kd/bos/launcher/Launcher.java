/*
 * Stand-in for the host platform's start: it plays the host's part and runs one job of the ICT module
 * a run, named first on the command line, through the project's own classes, printing what it returns.
 * The database is the setting kd.db.url (default: a file under target/); tables are created when absent.
 */
package kd.bos.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Launcher {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("kd.db.url") == null) {
            System.setProperty("kd.db.url", "jdbc:h2:file:./target/ictdb");
        }
        String[] a = Arrays.copyOf(args, Math.max(args.length, 9));
        switch (a[0] == null ? "" : a[0]) {
            case "load":
                System.out.println(load(a[1]) + " statements run");
                break;
            // more jobs above
            default:
                System.out.println("usage: see shared/JOBS.md (load, pull, initcf, puchlog, calc, puchamt, autorecon, "
                        + "nodiffaudit, manualcash, tolerance, cancelcheck, lockkey)");
        }
    }

    /** Runs the statements of a SQL file (split on ';' at the end of a line). */
    public static int load(String path) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        int count = 0;
        for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.trim().isEmpty()) {
                DB.execute(DBRoute.of("fi"), sql, new Object[0]);
                count++;
            }
        }
        return count;
    }

    public static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        if (list != null) {
            for (String id : list.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    public static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    public static void print(DataSet ds) {
        Field[] fields = ds.getRowMeta().getFields();
        StringBuilder line = new StringBuilder();
        for (Field field : fields) {
            line.append(field.getName()).append('\t');
        }
        System.out.println(line);
        for (Row row : ds) {
            line.setLength(0);
            for (Field field : fields) {
                line.append(row.get(field.getName())).append('\t');
            }
            System.out.println(line);
        }
        ds.close();
    }
}
