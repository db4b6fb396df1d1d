/*
 * An SQLiteOpenHelper that builds the schema from the configured model classes, drops and
 * recreates tables when the database version rises, turns on foreign keys, and shares one opened
 * database between the readable and writable getters. The table resolver and query creator must be
 * set through their setters before the first open, because onCreate and onUpgrade use them without
 * null checks. onUpgrade leaves the old version and a recreated flag behind. checkState runs after
 * each new open and uses them to fire the configuration's first-run, post-recreate and
 * post-upgrade callbacks. getInstance looks up the connection that Database registered under
 * "sqlConnection".
 */
package pl.torvitec.database.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.queries.creators.QueryCreator;
import pl.torvitec.database.queries.creators.SQLiteQueryCreator;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ProjectProperties;

public class SQLiteConnection extends SQLiteOpenHelper {

    /**
     * Cached handle returned by both getters; it is replaced only when it is null or closed, or,
     * on the writable path, when it is read-only.
     */
    private SQLiteDatabase openedDatabase;

    private TableResolver tableResolver;
    private QueryCreator queryCreator;
    private Context context;
    private DatabaseConfiguration configuration;
    /**
     * Zero means no upgrade is waiting to be reported; onUpgrade sets it and checkState clears it.
     */
    private int oldVersion = 0;
    /**
     * Set when the last upgrade dropped at least one table, and cleared once checkState reports
     * it.
     */
    private boolean recreated = false;

    @Deprecated
    public SQLiteConnection(Context context, DatabaseConfiguration configuration, ProjectProperties properties) {
        // The file name is the database name plus the extension from the properties, and the
        // configured version decides whether Android calls onCreate or onUpgrade.
        super(context,
                configuration.getDatabaseName() + properties.getString("database.sql.extension"),
                null,
                configuration.getDatabaseVersion());
        this.context = context;
        this.configuration = configuration;
    }

    public static SQLiteConnection getInstance(Context context, DatabaseConfiguration configuration){
        SQLiteConnection instance = (SQLiteConnection) Database.forContext(context, configuration).getInstance("sqlConnection");
        // A null lookup means this configuration has no local connection, so the caller gets an
        // exception rather than null.
        if(instance == null){
            throw new InvalidConfigurationException("Can not use local database in current configuration");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With no models configured, onCreate creates no tables.
        if (this.configuration.getModels() != null) {
            for (Class model : configuration.getModels()) {
                // The returned tables are not used; the next loop creates every table found in
                // Config.getTableCache(configuration).
                tableResolver.getTable(model);
            }
            for (Map.Entry<Class, Table> entry : Config.getTableCache(configuration).entrySet()) {
                // One table can yield several statements, which run in order, followed by any
                // extra queries the configuration returns for that table; a null result adds none.
                List<String> createStatements = queryCreator.getCreateStatement(entry.getValue());
                for (String query : createStatements) {
                    db.execSQL(query);
                }
                String[] additionalQueries = configuration.onPostTableCreated(context, entry.getValue());
                if (additionalQueries != null) {
                    for (String query : additionalQueries) {
                        db.execSQL(query);
                    }
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are resolved before the walk over every class below the hierarchy root.
        tableResolver.resolveTables();
        Set<Class<? extends Model>> classes = Config.getAllChildren(configuration, Config.getHierarchyRoot(configuration));
        if(classes != null) {
            // The linked set keeps drop order for recreation and holds each table once, even when
            // several classes reach it.
            Set<Table> dropped = new LinkedHashSet<>();
            try {
                // Drops and creates share one transaction; if anything throws,
                // setTransactionSuccessful is skipped and endTransaction in finally rolls
                // everything back.
                db.beginTransaction();
                for (Class<? extends Model> mClass : classes) {
                    Table table = tableResolver.getTable(mClass);
                    // The configuration decides for each class whether its structure changed since
                    // oldVersion; tables that were already dropped are skipped.
                    if (configuration.needRecreateStructure(context, mClass, oldVersion) && !dropped.contains(table)) {
                        // The tables of every class below this class's dependency are dropped
                        // before its own table, in that order; for example, children B and C of
                        // class A's dependency give the order B, C, A.
                        Set<Class<? extends Model>> references = Config.getAllChildren(configuration, Config.getDependency(configuration, mClass));
                        for (Class<? extends Model> ref : references) {
                            Table refTable = tableResolver.getTable(ref);
                            dropTable(db, refTable);
                            dropped.add(refTable);
                        }
                        dropTable(db, table);
                        dropped.add(table);
                    }
                }
                // Tables are recreated in the order they were dropped, with the same post-create
                // queries that onCreate runs.
                for (Table droppedTable : dropped) {
                    List<String> createStatements = queryCreator.getCreateStatement(droppedTable);
                    for (String query : createStatements) {
                        db.execSQL(query);
                    }
                    String[] additionalQueries = configuration.onPostTableCreated(context, droppedTable);
                    if (additionalQueries != null) {
                        for (String query : additionalQueries) {
                            db.execSQL(query);
                        }
                    }
                }
                db.setTransactionSuccessful();
                // Only reached when nothing threw, so a rolled-back upgrade never reports a
                // recreation.
                if(!dropped.isEmpty()){
                    recreated = true;
                }
            } finally {
                db.endTransaction();
            }
        }
        // Stored even when no classes were found, so checkState still fires onPostUpgrade after
        // the helper finishes opening.
        this.oldVersion = oldVersion;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on every open, before onCreate and onUpgrade, so foreign key
        // enforcement also applies while the schema is built.
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if(openedDatabase != null && openedDatabase.isOpen()){
            if(!openedDatabase.isReadOnly()){
                if (openedDatabase.inTransaction()) {
                    // Polls every 100 ms; an interrupt does not end the wait. inTransaction reports
                    // only the calling thread's own transaction, which could never end while that
                    // thread waits here, so a thread holding the connection is not kept waiting.
                    // Another thread's transaction makes this thread's statements wait in SQLite.
                    while (openedDatabase.inTransaction() && !openedDatabase.isDbLockedByCurrentThread()) {
                        Log.d("TorvitecDatabase", "Waiting for transaction end");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return openedDatabase;
            } else {
                // A read-only handle is closed so that it can be reopened as writable below.
                openedDatabase.close();
            }
        }
        // Opening may run onCreate or onUpgrade first; checkState then handles the flags they
        // left.
        openedDatabase = super.getWritableDatabase();
        checkState();
        return openedDatabase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase openedDatabase;

        // This getter never opens a read-only handle; it returns the shared handle or opens a
        // writable one, so getWritableDatabase can reuse it.
        if ((this.openedDatabase != null && this.openedDatabase.isOpen())) {
            if (!this.openedDatabase.inTransaction()) {
                openedDatabase = this.openedDatabase;
            } else {
                // As in getWritableDatabase, the caller's own transaction is not waited for.
                while (this.openedDatabase.inTransaction() && !this.openedDatabase.isDbLockedByCurrentThread()) {
                    Log.d("TorvitecDatabase", "Waiting for transaction end");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                openedDatabase = this.openedDatabase;
            }
        } else {
            this.openedDatabase = super.getWritableDatabase();
            checkState();
            openedDatabase = this.openedDatabase;
        }
    return openedDatabase;
    }


    /**
     * First run takes precedence over upgrade, so a fresh install gets only onFirstRun. For
     * database name "app" the flag lives in preferences "pl.torvitec.app".
     */
    protected void checkState(){
        // For each database name the flag has its own private preferences file, and a missing flag
        // counts as a first run.
        SharedPreferences prefs = context.getSharedPreferences("pl.torvitec." + this.configuration.getDatabaseName(), android.content.Context.MODE_PRIVATE);
        if (prefs.getBoolean("firstRun", true)) {
            // commit writes synchronously, so the flag is stored before onFirstRun runs.
            prefs.edit().putBoolean("firstRun", false).commit();
            this.configuration.onFirstRun(context);
        } else if (oldVersion > 0) {
            int version = oldVersion;
            // It is cleared before the callbacks run, so each upgrade is reported only once.
            this.oldVersion = 0;
            if (recreated) {
                recreated = false;
                // onPostRecreate runs before onPostUpgrade and both receive the old version; an
                // upgrade from version 3 that dropped tables calls both with 3.
                this.configuration.onPostRecreate(context, version);
            }
            this.configuration.onPostUpgrade(context, version);
        }
    }


    protected void dropTable(SQLiteDatabase db, Table table) {
        // IF EXISTS keeps a missing table from failing the upgrade; the collection table of each
        // collection column, named by SQLiteQueryCreator, is dropped as well.
        db.execSQL("DROP TABLE IF EXISTS " + table.getName());
        for(Column column : table.getColumns()){
            if(column.isCollection()){
                String collectionTable = SQLiteQueryCreator.getCollectionTableName(table, column);
                db.execSQL("DROP TABLE IF EXISTS "+collectionTable);
            }
        }
    }

    /**
     * .
     *
     * @return Current table resolver
     */
    public TableResolver getTableResolver() {
        return tableResolver;
    }

    /**
     * .
     *
     * @return Current query creator
     */
    public QueryCreator getQueryCreator() {
        return queryCreator;
    }

    /**
     * .
     *
     * @return Current database configuration
     */
    public DatabaseConfiguration getConfiguration() {
        return configuration;
    }


    /**
     * Sets table resolver
     *
     * @param tableResolver
     */
    public void setTableResolver(TableResolver tableResolver) {
        // Must be set before the first open, since onCreate and onUpgrade call it.
        this.tableResolver = tableResolver;
    }

    /**
     * Sets query creator
     *
     * @param queryCreator
     */
    public void setQueryCreator(QueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }
}
