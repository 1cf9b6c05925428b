// Stand-in for the platform API (kd.bos.entity): the entity metadata, read once from every classpath resource schema/*.meta
// (format in the team contract: entity / property / entry / multi lines).
package kd.bos.entity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.DB;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = types().get(entityName.toLowerCase());
        if (type == null) {
            throw new IllegalArgumentException("no entity metadata for " + entityName);
        }
        return type;
    }

    /**
     * Unlike the platform, which gets entity metadata from its own deployed metadata, this stub
     * builds every entity type only from the schema .meta files that DB.schemaFiles returns. It
     * does so once, on the first lookup, and after any read or parse failure it throws an
     * IllegalStateException, leaving the map unset.
     */
    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            Map<String, MainEntityType> map = new HashMap<>();
            try {
                for (File file : DB.schemaFiles(".meta")) {
                    parse(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), map, file.getName());
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the entity metadata: " + e.getMessage(), e);
            }
            types = map;
        }
        return types;
    }

    private static void parse(List<String> lines, Map<String, MainEntityType> map, String source) {
        MainEntityType cur = null;
        int no = 0;
        for (String line : lines) {
            no++;
            int hash = line.indexOf('#');
            String[] tk = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (tk[0].isEmpty()) {
                continue;
            }
            if ("entity".equals(tk[0])) {
                cur = new MainEntityType(tk[1]);
                cur.table = tk[2];
                cur.pk = tk.length > 3 ? tk[3] : "fid";
                map.put(tk[1].toLowerCase(), cur);
                continue;
            }
            if (cur == null) {
                throw new IllegalStateException(source + ":" + no + ": property before any entity");
            }
            if ("entry".equals(tk[0])) {
                DynamicObjectType entry = new DynamicObjectType(tk[1]);
                entry.table = tk[2];
                entry.pk = tk[3];
                entry.parentFk = tk[4];
                cur.addProperty(new Prop(tk[1], null, "entry", null, entry));
            } else if ("multi".equals(tk[0])) {
                String name = tk[1].substring(tk[1].lastIndexOf('.') + 1);
                DynamicObjectType item = new DynamicObjectType(name);
                item.table = tk[2];
                item.parentFk = tk[3];
                item.addProperty(new Prop("fbasedataid", tk[4], "ref", tk[5], null));
                owner(cur, tk[1]).addProperty(new Prop(name, null, "multi", tk[5], item));
            } else {
                String name = tk[0].substring(tk[0].lastIndexOf('.') + 1);
                owner(cur, tk[0]).addProperty(new Prop(name, tk[1], tk[2], tk.length > 3 ? tk[3] : null, null));
            }
        }
    }

    private static DynamicObjectType owner(MainEntityType entity, String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? entity : entity.getProperty(path.substring(0, dot)).itemType;
    }
}
