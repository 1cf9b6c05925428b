// Stand-in for the platform API (kd.fi.bd.util): base-data helpers — the field names of a DataSet.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;

public class BDUtil {
    public static List<String> getDataSetCols(DataSet dataSet) {
        List<String> cols = new ArrayList<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            cols.add(field.getName());
        }
        return cols;
    }
}
