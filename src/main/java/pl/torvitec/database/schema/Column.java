/*
 * Holds the mapping of one model field to a database column: its name, SQLite type, constraint
 * flags and optional converter, plus the model class it points to when it is a reference or
 * collection. Query builders read these flags to write the column declaration. Collection columns
 * are kept out of the owner table and stored in a separate link table instead.
 */
package pl.torvitec.database.schema;

import java.lang.reflect.Field;

import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.utils.Config;

/**
 * Schemat kolumny w bazie danych.
 */

@SuppressWarnings ({"unused", "WeakerAccess"})
public class Column {
    // Converter class for the field, if any; hasCustomConverter only checks that it is non-null.
    private Class<? extends Converter> converter;
    private Class outputType;
    private String name = null;
    private Field modelField = null;
    // Stays null for a column with no SQLite mapping, and SQLiteQueryCreator rejects such a column
    // with InvalidConfigurationException.
    private Config.SQLiteType sqliteType = null;
    private boolean pk = false;
    private boolean notNull = false;
    private boolean unique = false;
    private boolean autoInclement = false;
    // Table name written into REFERENCES clauses and link table key names; referenceClass is the
    // model class whose table SQLiteTableHelper ensures first.
    private String referenceTable = null;
    private Class<? extends Model> referenceClass = null;
    private boolean collection = false;
    private boolean foreignKey = false;
    private String defaultValue = null;
    // The only flag that starts true; every other boolean starts false.
    private boolean syncable = true;
    private boolean composition = false;
    private boolean media = false;

    public Column() {
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Derived from the reflected field rather than stored, so it is null until setModelField is
    // called.
    public Class getModelType() {
        return modelField != null ? modelField.getType() : null;
    }

    public Config.SQLiteType getSqliteType() {
        return sqliteType;
    }

    public void setSqliteType(Config.SQLiteType sqliteType) {
        this.sqliteType = sqliteType;
    }

    public Class<? extends Converter> getConverter() {
        return converter;
    }

    public void setConverter(Class<? extends Converter> converter) {
        this.converter = converter;
    }

    public Class getOutputType() {
        return outputType;
    }

    public void setOutputType(Class outputType) {
        this.outputType = outputType;
    }

    public boolean isPk() {
        return pk;
    }

    public void setPk(boolean pk) {
        this.pk = pk;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getReferenceTable() {
        return referenceTable;
    }

    public void setReferenceTable(String referenceTable) {
        this.referenceTable = referenceTable;
    }

    public Class<? extends Model> getReferenceClass() {
        return referenceClass;
    }

    public void setReferenceClass(Class<? extends Model> referenceClass) {
        this.referenceClass = referenceClass;
    }

    public boolean isAutoInclement() {
        return autoInclement;
    }

    public void setAutoInclement(boolean autoInclement) {
        this.autoInclement = autoInclement;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(boolean foreignKey) {
        this.foreignKey = foreignKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    // True only when all three hold: a reference class is set, the column is flagged as a foreign
    // key, and it is not a collection. A collection column therefore never gets an inline
    // REFERENCES clause.
    public boolean isReference() {
        return referenceClass != null && foreignKey && !collection;
    }

    // Depends only on the reference class, so a collection column that has one is not simple
    // either.
    public boolean isSimple() {
        return getReferenceClass() == null;
    }

    public boolean hasCustomConverter() {
        return converter != null;
    }

    public Field getModelField() {
        return modelField;
    }

    public void setModelField(Field modelField) {
        this.modelField = modelField;
    }

    public boolean isSyncable() {
        return syncable;
    }

    public void setSyncable(boolean syncable) {
        this.syncable = syncable;
    }

    public boolean isComposition() {
        return composition;
    }

    public void setComposition(boolean composition) {
        this.composition = composition;
    }

    public boolean isMedia() {
        return media;
    }

    public void setMedia(boolean media) {
        this.media = media;
    }
}
