// Stand-in for the Tungsten Replicator API: written from MongoApplier's calls, not the host's code.
package com.continuent.tungsten.replicator.dbms;

import java.util.ArrayList;

import com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType;

/**
 * One action on one table, with one or more rows. Key columns hold the old row image (UPDATE,
 * DELETE), columns the new one (INSERT, UPDATE); each row's values follow the order of the specs.
 */
public class OneRowChange {
    /** A column's name and its java.sql.Types type. */
    public static class ColumnSpec {
        private String name;
        private final int type;

        public ColumnSpec(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return name + " (type " + type + ")";
        }
    }

    /** One column value of one row; null stands for SQL NULL. */
    public static class ColumnVal {
        private Object value;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    private final String schemaName;
    private final String tableName;
    private final ActionType action;
    private final ArrayList<ColumnSpec> columnSpec = new ArrayList<ColumnSpec>();
    private final ArrayList<ColumnSpec> keySpec = new ArrayList<ColumnSpec>();
    private final ArrayList<ArrayList<ColumnVal>> columnValues = new ArrayList<ArrayList<ColumnVal>>();
    private final ArrayList<ArrayList<ColumnVal>> keyValues = new ArrayList<ArrayList<ColumnVal>>();

    public OneRowChange(String schemaName, String tableName, ActionType action) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.action = action;
    }

    public ActionType getAction() {
        return action;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public ArrayList<ColumnSpec> getColumnSpec() {
        return columnSpec;
    }

    public ArrayList<ColumnSpec> getKeySpec() {
        return keySpec;
    }

    public ArrayList<ArrayList<ColumnVal>> getColumnValues() {
        return columnValues;
    }

    public ArrayList<ArrayList<ColumnVal>> getKeyValues() {
        return keyValues;
    }
}
