// Stand-in for the platform API (kd.bos.algo): the columns of a DataSet; names are looked up case-insensitively,
// a repeated name resolves to its first column.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    int indexOf(String name) {
        String key = name.trim();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(key)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + name + ", fields: " + names());
    }

    String names() {
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            sb.append(sb.length() > 0 ? "," : "").append(f.getName());
        }
        return sb.toString();
    }

    int size() {
        return fields.length;
    }

    Field field(int i) {
        return fields[i];
    }
}
