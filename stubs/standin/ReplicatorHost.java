// Stand-in for the Tungsten Replicator host: does the host's part for MongoApplier and no more.
package standin;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.log4j.BasicConfigurator;

import com.continuent.tungsten.replicator.applier.RawApplier;
import com.continuent.tungsten.replicator.dbms.DBMSData;
import com.continuent.tungsten.replicator.dbms.LoadDataFileFragment;
import com.continuent.tungsten.replicator.dbms.OneRowChange;
import com.continuent.tungsten.replicator.dbms.OneRowChange.ColumnSpec;
import com.continuent.tungsten.replicator.dbms.OneRowChange.ColumnVal;
import com.continuent.tungsten.replicator.dbms.RowChangeData;
import com.continuent.tungsten.replicator.dbms.RowChangeData.ActionType;
import com.continuent.tungsten.replicator.dbms.RowIdData;
import com.continuent.tungsten.replicator.dbms.StatementData;
import com.continuent.tungsten.replicator.event.DBMSEvent;
import com.continuent.tungsten.replicator.event.ReplDBMSHeader;
import com.continuent.tungsten.replicator.event.ReplDBMSHeaderData;
import com.continuent.tungsten.replicator.plugin.PluginContext;
import com.oblalor.tungsten.replicator.applier.MongoApplier;

/**
 * Sets up a MongoApplier, reads row changes from an events file and hands each event that is
 * newer than the last committed one to apply. One line a row:
 * {@code seqno|schema|table|ACTION|key columns|columns}, ACTION being INSERT, UPDATE, DELETE,
 * STATEMENT (the last field is the SQL), ROWID or LOADDATA. Columns are {@code name=value} joined by
 * {@code ;}; {@code name:blob=text} is a blob and a bare {@code name} is NULL.
 */
public class ReplicatorHost {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReplicatorHost <service> <events-file> [<connect-string> [<autoIndex true|false>]]");
            System.exit(2);
        }
        BasicConfigurator.configure();
        MongoApplier mongoApplier = new MongoApplier();
        if (args.length > 2)
            mongoApplier.setConnectString(args[2]);
        if (args.length > 3)
            mongoApplier.setAutoIndex(Boolean.parseBoolean(args[3]));
        RawApplier applier = mongoApplier;
        PluginContext context = new PluginContext(args[0]);
        applier.setTaskId(0);
        applier.configure(context);
        applier.prepare(context);

        ReplDBMSHeader last = applier.getLastEvent();
        System.out.println("Last committed event: " + last);
        long lastSeqno = last == null ? -1 : last.getSeqno();

        ArrayList<DBMSData> data = null;
        long seqno = -1;
        OneRowChange change = null;
        try (BufferedReader in = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\\|", 6);
                if (fields.length < 6)
                    throw new IllegalArgumentException("Expected 6 fields separated by |: " + line);
                long lineSeqno = Long.parseLong(fields[0].trim());
                if (data != null && lineSeqno != seqno) {
                    applyEvent(applier, args[1], seqno, data, lastSeqno);
                    data = null;
                }
                if (data == null) {
                    data = new ArrayList<DBMSData>();
                    seqno = lineSeqno;
                    change = null;
                }
                String action = fields[3].trim();
                if (action.equals("STATEMENT") || action.equals("ROWID") || action.equals("LOADDATA")) {
                    data.add(action.equals("STATEMENT") ? new StatementData(fields[5])
                            : action.equals("ROWID") ? new RowIdData() : new LoadDataFileFragment());
                    change = null;
                    continue;
                }
                ActionType type = ActionType.valueOf(action);
                if (change == null || change.getAction() != type
                        || !change.getSchemaName().equals(fields[1])
                        || !change.getTableName().equals(fields[2])) {
                    change = new OneRowChange(fields[1], fields[2], type);
                    if (data.isEmpty() || !(data.get(data.size() - 1) instanceof RowChangeData))
                        data.add(new RowChangeData());
                    ((RowChangeData) data.get(data.size() - 1)).appendOneRowChange(change);
                }
                addRow(change.getKeySpec(), change.getKeyValues(), fields[4]);
                addRow(change.getColumnSpec(), change.getColumnValues(), fields[5]);
            }
        }
        if (data != null)
            applyEvent(applier, args[1], seqno, data, lastSeqno);

        System.out.println("Last committed event: " + applier.getLastEvent());
        applier.release(context);
    }

    private static void applyEvent(RawApplier applier, String sourceId, long seqno,
            ArrayList<DBMSData> data, long lastSeqno) throws Exception {
        // Events at or below the last committed seqno are read from the file and then dropped
        // here. The Tungsten host instead uses the position from getLastEvent to restart
        // extraction after that event.
        if (seqno <= lastSeqno) {
            System.out.println("Skipping event seqno=" + seqno + ": already committed");
            return;
        }
        ReplDBMSHeader header = new ReplDBMSHeaderData(seqno, (short) 0, true, sourceId, 0,
                sourceId + ":" + seqno, null, new Timestamp(System.currentTimeMillis()), 0);
        applier.apply(new DBMSEvent(data), header, true, false);
        System.out.println("Applied event seqno=" + seqno);
    }

    /**
     * Adds one row of {@code name=value;...} columns; the first row of a change also gives the
     * specs.
     */
    public static void addRow(ArrayList<ColumnSpec> specs, ArrayList<ArrayList<ColumnVal>> values,
            String columns) throws Exception {
        if (columns.trim().isEmpty())
            return;
        boolean firstRow = values.isEmpty();
        ArrayList<ColumnVal> row = new ArrayList<ColumnVal>();
        for (String column : columns.split(";")) {
            int equals = column.indexOf('=');
            String name = equals < 0 ? column.trim() : column.substring(0, equals).trim();
            Object value = equals < 0 ? null : column.substring(equals + 1);
            int type = Types.VARCHAR;
            if (name.endsWith(":blob")) {
                name = name.substring(0, name.length() - ":blob".length());
                type = Types.BLOB;
                if (value != null)
                    value = new SerialBlob(((String) value).getBytes(StandardCharsets.UTF_8));
            }
            if (firstRow)
                specs.add(new ColumnSpec(name, type));
            ColumnVal val = new ColumnVal();
            val.setValue(value);
            row.add(val);
        }
        values.add(row);
    }
}
