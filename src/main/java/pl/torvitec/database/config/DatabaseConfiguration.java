package pl.torvitec.database.config;

import android.content.Context;

import java.io.Serializable;

import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Table;

/**
 * This extends Serializable, so an implementation serializes only when every non-transient field
 * it holds is serializable too.
 */
public interface DatabaseConfiguration extends Serializable {

    public String getDatabaseName();

    /**
     * SimpleDatabaseConfiguration returns 1, and the file-backed configuration reads
     * "database.version" with 1 as its default.
     */
    public int getDatabaseVersion();

    public Class<? extends Model>[] getModels();

    /**
     *
     * @param context
     * @return True if you want use external storage
     */
    public boolean useExternalStorageForMedia(Context context);

    /**
     * The bundled implementations build this path from "/torvitec/data/" and the database name, so
     * databases with different names get separate directories.
     */
    public String getExternalStorageDir(Context context);
    /**
     *  It is called then app is launching first time. You can i.e. fill database with
     *  model items.
     * @param context
     */
    public void onFirstRun(Context context);

    /**
     *  It is called after app structure will be modified, except recreate.
     * @param context
     * @param oldVersion old database version
     */
    public void onPostUpgrade(Context context, int oldVersion);

    /**
     *  It is called after app structure will be recreated.
     * @param context
     * @param oldVersion old database version
     */
    public void onPostRecreate(Context context, int oldVersion);

    /**
     *  It is called after some table was created or altered.
     * @param context
     * @param table created or altered
     * @return array of column names. If the table was altered, it will be return newly added
     * columns, else all columns of table.
     */
    public String[] onPostTableCreated(Context context, Table table);

    /**
     *
     * @param context
     * @param mClass
     * @param modelVersion
     * @return True if table need be altered
     */
    public boolean needAlterTable(Context context, Class<? extends Model> mClass, int modelVersion);

    /**
     *
     * @param context
     * @param mClass
     * @param modelVersion
     * @return True if structure need be recreated
     */
    public boolean needRecreateStructure(Context context, Class<? extends Model> mClass, int modelVersion);
}
