// Stand-in for the platform API (kd.bos.orm.query.multi): one item "path [alias]" of a select string.
package kd.bos.orm.query.multi;

public class PropertyField {

    private final String name;
    private final String alias;

    public PropertyField(String field) {
        String[] parts = field.trim().split("\\s+");
        this.name = parts[0];
        this.alias = parts.length > 1 ? parts[parts.length - 1] : parts[0];
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
