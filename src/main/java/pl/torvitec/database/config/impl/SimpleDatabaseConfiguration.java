/*
 * Supplies default behaviour for a database configuration: version 1, no structure recreation,
 * table alteration for every model, no external media storage, and lifecycle hooks that do
 * nothing. The database name and model list stay abstract for subclasses to provide.
 */
package pl.torvitec.database.config.impl;

import android.content.Context;

import java.io.File;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Table;

public abstract class SimpleDatabaseConfiguration implements DatabaseConfiguration {

    @Override
    public int getDatabaseVersion() {
        return 1;
    }

    @Override
    public boolean needRecreateStructure(Context context, Class<? extends Model> mClass, int modelVersion) {
        return false;
    }

    @Override
    public boolean needAlterTable(Context context, Class<? extends Model> mClass, int modelVersion) {
        // Returns true for every class and version, so each table that a caller checks counts as
        // needing alteration.
        return true;
    }

    @Override
    public void onFirstRun(Context context) {

    }

    @Override
    public void onPostUpgrade(Context context, int oldVersion) {

    }

    @Override
    public void onPostRecreate(Context context, int oldVersion) {

    }

    @Override
    public String[] onPostTableCreated(Context context, Table table) {
        // Returns null instead of an array of column names, so a caller gets no column list from
        // this default.
        return null;
    }

    @Override
    public boolean useExternalStorageForMedia(Context context) {
        return false;
    }

    @Override
    public String getExternalStorageDir(Context context) {
        // With "/" as the separator and the name "notes", this gives "/torvitec/data/notes/", ending
        // in a separator.
        return File.separator + "torvitec" + File.separator + "data"
                + File.separator + getDatabaseName() + File.separator;
    }
}
