// Stand-in for the platform API (kd.bos.algo): makes in-memory DataSets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] row = rows.next();
            if (row.length != rowMeta.size()) {
                throw new IllegalArgumentException(algoKey + ": a row of " + row.length + " values for fields " + rowMeta.names());
            }
            list.add(row.clone());
        }
        return new DataSet(rowMeta, list);
    }
}
