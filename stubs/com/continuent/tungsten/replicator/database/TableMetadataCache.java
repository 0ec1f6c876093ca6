// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded cache of tables keyed by schema and table name; the least recently used entry goes first.
 */
public class TableMetadataCache {
    private final Map<String, Table> tables;

    public TableMetadataCache(final int capacity) {
        tables = new LinkedHashMap<String, Table>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Table> eldest) {
                return size() > capacity;
            }
        };
    }

    public Table retrieve(String schema, String table) {
        return tables.get(key(schema, table));
    }

    public void store(Table table) {
        tables.put(key(table.getSchema(), table.getName()), table);
    }

    public void invalidateAll() {
        tables.clear();
    }

    private static String key(String schema, String table) {
        return schema + "." + table;
    }
}
