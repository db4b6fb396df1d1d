/*
 * Brings the SQLite table for a model class in line with its schema. getOrCreateTable resolves the
 * Table through the connection. When the configuration asks for an alter at the current database
 * version, it creates link tables and adds missing columns by ALTER TABLE, handling referenced
 * models first. An SQLiteException on that path switches to running the full create statements
 * plus any post-create queries from the configuration.
 */
package pl.torvitec.database.schema;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SQLiteConnection;

@SuppressWarnings ("unused, WeakerAccess")
public class SQLiteTableHelper {

    // Both are set through setters and used by getOrCreateTable without checks, so they must be
    // set before it is called.
    private Context context;
    private SQLiteConnection connection;

    @Deprecated
    public SQLiteTableHelper() {
    }

    // Returns the shared helper registered as sqliteTableHelper in the Database for this context
    // and configuration.
    public static SQLiteTableHelper getInstance(Context context, DatabaseConfiguration configuration) {
        return (SQLiteTableHelper) Database.forContext(context, configuration).getInstance("sqliteTableHelper");
    }


    // When needAlterTable returns false, no statement runs and the resolved table is returned as
    // is.
    public Table getOrCreateTable(Class mClass, SQLiteDatabase writableDb) throws InvalidConfigurationException {
        Table table = connection.getTableResolver().getTable(mClass);
        try {
            List<Column> missingColumns = new LinkedList<>();
            if (connection.getConfiguration().needAlterTable(context, mClass, writableDb.getVersion())) {
                for (Column column : table.getColumns()) {
                    if (column.isCollection()) {
                        // The referenced table is handled first, so the link table's REFERENCES
                        // clause names an existing table. The link table statement is rerun on
                        // every pass, which is harmless because the SQLite creator writes it with
                        // IF NOT EXISTS.
                        getOrCreateTable(column.getReferenceClass(), writableDb);
                        try {
                            String collectionTableQuery = connection.getQueryCreator().getCollectionTableCreateStatement(table, column);
                            writableDb.execSQL(collectionTableQuery);
                        } catch (Exception e) {
                            throw new InvalidConfigurationException(e);
                        }
                    } else if (!doesColumnExist(writableDb, table.getName(), column.getName())) {
                        if (column.isReference()) {
                            getOrCreateTable(column.getReferenceClass(), writableDb);
                        }
                        missingColumns.add(column);
                    }
                }
                if (!missingColumns.isEmpty()) {
                    String alterQuery;
                    for (Column column : missingColumns) {
                        alterQuery = connection.getQueryCreator().getInsertColumnStatement(table, column);
                        try {
                            writableDb.execSQL(alterQuery);
                        } catch (SQLException e) {
                            // retry without the default value, which the column keeps for a later create
                            String defaultValue = column.getDefaultValue();
                            column.setDefaultValue(null);
                            alterQuery = connection.getQueryCreator().getInsertColumnStatement(table, column);
                            column.setDefaultValue(defaultValue);
                            writableDb.execSQL(alterQuery);
                            Log.e("SQLiteTableHelper", "Added column " + column.getName() + " without default value");
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            // Reached on any SQLiteException from the alter path, including one thrown by the
            // retry inside the inner handler. The SQLite creator's statements use IF NOT EXISTS,
            // so tables already present are left as they are.
            try {
                List<String> createStatements = connection.getQueryCreator().getCreateStatement(table);
                for (String query : createStatements) {
                    writableDb.execSQL(query);
                }
                // Configuration statements run only on this create path and after all create
                // statements; a null array means there are none.
                String[] additionalQueries = connection.getConfiguration().onPostTableCreated(context, table);
                if (additionalQueries != null) {
                    for (String query : additionalQueries) {
                        writableDb.execSQL(query);
                    }
                }
            } catch (Exception e1) {
                throw new InvalidConfigurationException(e1);
            }
        }
        return table;
    }

    private boolean doesColumnExist(SQLiteDatabase writableDb, String tableName, String columnName) {
        boolean doesExist = false;
        Cursor cursor = writableDb.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("name")).equals(columnName)) {
                doesExist = true;
                break;
            }
        }
        cursor.close();
        return doesExist;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConnection(SQLiteConnection connection) {
        this.connection = connection;
    }

}
