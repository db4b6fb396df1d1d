/*
 * Stores, loads and deletes Model objects in a local SQLite database and maps each row to and from
 * a model class through injected helpers. Reads build a SQL statement, run it on a readable
 * connection, convert each cursor row into a model, then load that model's references recursively
 * down to a requested depth. Saves run in one transaction: the model's reference fields are
 * resolved to primary keys first (and those models saved too when all references are requested),
 * then the row is written and its collection link rows are rebuilt. Removal walks the same
 * reference columns, removes referenced rows and media, then deletes the matched rows or marks
 * them removed. Every collaborator arrives through a setter, so all of them must be set before any
 * read or write.
 */
package pl.torvitec.database.services.universal.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.AdvancedConverter;
import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.populators.Populator;
import pl.torvitec.database.queries.creators.QueryCreator;
import pl.torvitec.database.queries.creators.SQLiteQueryCreator;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.SQLiteTableHelper;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.impl.LocalBitmapService;
import pl.torvitec.database.services.universal.UniversalModelService;
import pl.torvitec.database.utils.ModelUtils;

/**
 * Implements UniversalModelService on SQLite. Depth arguments use -1 for no limit, and every
 * overload without a depth passes -1. Save and remove methods synchronize on the instance, while
 * the read methods do not.
 */
@SuppressWarnings("unchecked")
public class LocalUniversalModelService implements UniversalModelService {


    /**
     * In MIRROR mode removeAll marks rows as REMOVED instead of deleting them.
     */
    private Database.DatabaseType mode;
    private DatabaseConfiguration configuration;
    private TableResolver tableResolver;
    private SQLiteTableHelper tableHelper;
    private QueryCreator queryCreator;
    /**
     * Source of both the writable and the readable SQLiteDatabase handles.
     */
    private SQLiteConnection databaseConnection;
    /**
     * Builds the ContentValues for a row when a model is saved.
     */
    private AdvancedConverter<Model, ContentValues> modelConverter;
    /**
     * Turns the current cursor row into a model instance when reading.
     */
    private AdvancedConverter<Model, Cursor> cursorConverter;
    /**
     * Formats the modification time before it is written into the modificationTime column.
     */
    private Converter<Object, String> value2StringConverter;
    /**
     * Copies loaded referenced models and lists into a model's fields.
     */
    private Populator objectPopulator;
    /**
     * Deletes media entries whose ids are stored in media columns when rows are removed.
     */
    private LocalBitmapService mediaService;

    /**
     * Only checks that the database name is non-empty and keeps the configuration. The other
     * collaborators stay null until their setters run.
     */
    @Deprecated
    public LocalUniversalModelService(DatabaseConfiguration databaseConfiguration) throws InvalidConfigurationException {
        if (databaseConfiguration.getDatabaseName() == null || databaseConfiguration.getDatabaseName().length() < 1) {
            throw new InvalidConfigurationException("Database name can not be empty");
        }

        configuration = databaseConfiguration;
    }

    /**
     * Looks up the instance that Database has registered under the key
     * "localUniversalModelService" for this context and configuration. It throws
     * InvalidConfigurationException when none exists, so callers never receive null.
     */
    public static LocalUniversalModelService getInstance(Context context, DatabaseConfiguration configuration) {
        LocalUniversalModelService instance = (LocalUniversalModelService) Database.forContext(context, configuration)
                .getInstance("localUniversalModelService");
        if (instance != null) {
            return instance;
        }
        throw new InvalidConfigurationException("Can not use local database in current configuration");
    }

    @Override
    public Model get(Class<? extends Model> modelClass, long pk) throws InvalidConfigurationException {
        return get(modelClass, pk, -1);
    }

    /**
     * Runs the table's single-row select with the pk as its only bound argument and returns the
     * first model. A null cursor or no matching row gives null.
     */
    public Model get(Class<? extends Model> modelClass, long pk, int depth) throws InvalidConfigurationException {
        Table table = tableResolver.getTable(modelClass);
        List<Model> result = get(modelClass, queryCreator.getSingleSelectStatement(table), new String[]{
                Long.valueOf(pk).toString()}, depth);
        return result != null && !result.isEmpty() ? result.get(0) : null;
    }

    @Override
    public List<Model> get(Class<? extends Model> modelClass) throws InvalidConfigurationException {
        return get(modelClass, -1, null);
    }

    /**
     * The Void argument carries no value and only keeps this overload's signature distinct.
     * Callers pass null.
     */
    public List<Model> get(Class<? extends Model> modelClass, int depth, Void none) throws InvalidConfigurationException {
        Table table = tableResolver.getTable(modelClass);
        return get(modelClass, queryCreator.getSelectStatement(table), null, depth);
    }

    @Override
    public Iterator<Model> fetch(Class<? extends Model> modelClass) throws InvalidConfigurationException {
        return fetch(modelClass, -1);
    }

    /**
     * Returns a lazy iterator over every row of the model's table. The cursor stays open until the
     * iterator runs out.
     */
    public Iterator<Model> fetch(Class<? extends Model> modelClass, int depth) throws InvalidConfigurationException {
        Table table = tableResolver.getTable(modelClass);
        return fetch(modelClass, queryCreator.getSelectStatement(table), null, depth);
    }

    public List<Model> get(Class<? extends Model> modelClass, String query, String[] params)
            throws InvalidConfigurationException {
        return get(modelClass, query, params, -1);
    }

    /**
     * Runs an arbitrary query whose rows must match the model's table, because each row is
     * converted with that table's mapping. It returns null when no cursor could be obtained, and a
     * possibly empty list otherwise.
     */
    public List<Model> get(Class<? extends Model> modelClass, String query, String[] params, int depth)
            throws InvalidConfigurationException {
        // Opening the writable database and calling getOrCreateTable makes sure the table exists
        // before the query runs on the readable connection.
        SQLiteDatabase writableDb = databaseConnection.getWritableDatabase();
        Table table = tableHelper.getOrCreateTable(modelClass, writableDb);

        Cursor result;
        try {
            // SQL errors from the query surface as InvalidConfigurationException, with the
            // SQLiteException kept as the cause.
            result = getResults(query, params);
        } catch (SQLiteException e) {
            throw new InvalidConfigurationException("Error during executing query: " + e.getMessage(), e);
        }

        List<Model> models = null;
        if (result != null) {
            models = new LinkedList<>();
            try {
                // Each row is fully converted, references included, before the next row is read,
                // and the cursor is closed even if a conversion throws.
                while (result.moveToNext()) {
                    models.add(getModel(table, result, depth));
                }
            } finally {
                result.close();
            }
        }
        return models;
    }

    public Iterator<Model> fetch(Class<? extends Model> modelClass, String query, String[] params)
            throws InvalidConfigurationException {
        return fetch(modelClass, query, params, -1);
    }

    /**
     * Same preparation as the list version, but rows are converted only when next() is called.
     * Calling code must iterate to the end, or hasNext must return false, before the cursor is
     * closed.
     */
    public Iterator<Model> fetch(Class<? extends Model> modelClass, String query, String[] params, int depth)
            throws InvalidConfigurationException {
        SQLiteDatabase writableDb = databaseConnection.getWritableDatabase();
        Table table = tableHelper.getOrCreateTable(modelClass, writableDb);

        Cursor result;
        try {
            result = getResults(query, params);
        } catch (SQLiteException e) {
            throw new InvalidConfigurationException("Error during executing query: " + e.getMessage(), e);
        }

        return new SQLiteIterator<>(result, table, depth);
    }

    public List<Model> get(Class<? extends Model> modelClass, String[] projection, String selection, String[] selectionArgs, String sortOrder, Long limit) throws InvalidConfigurationException {
        return get(modelClass, projection, selection, selectionArgs, sortOrder, limit, -1);
    }

    /**
     * Builds the query with getQuery, so selection is combined with the table's base select by
     * AND. selectionArgs fill the ? placeholders in selection.
     */
    public List<Model> get(Class<? extends Model> modelClass, String[] projection, String selection, String[] selectionArgs, String sortOrder, Long limit, int depth) throws InvalidConfigurationException {
        String query = getQuery(modelClass, projection, selection, sortOrder, limit);

        return get(modelClass, query, selectionArgs, depth);
    }

    public Iterator<Model> fetch(Class<? extends Model> modelClass, String[] projection, String selection, String[] selectionArgs, String sortOrder, Long limit) throws InvalidConfigurationException {
        return fetch(modelClass, projection, selection, selectionArgs, sortOrder, limit, -1);
    }

    public Iterator<Model> fetch(Class<? extends Model> modelClass, String[] projection, String selection, String[] selectionArgs, String sortOrder, Long limit, int depth) throws InvalidConfigurationException {
        String query = getQuery(modelClass, projection, selection, sortOrder, limit);

        return fetch(modelClass, query, selectionArgs, depth);
    }

    /**
     * Find models that have connection with this model. Search in all defined models.
     *
     * @param model model we attempt to find (must be saved before)
     * @return set of all models that contain reference to provided model
     */
    public Set<Model> get(Model model) {
        return get(model, -1);
    }

    /**
     * Collects reverse references from every model class in the configuration. Because the result
     * is a HashSet, a model reached through several classes or columns appears once, as far as
     * Model's equality allows.
     */
    public Set<Model> get(Model model, int depth) {
        Class<? extends Model>[] models = configuration.getModels();
        Set<Model> result = new HashSet<>();
        for (Class<? extends Model> modelClass : models) {
            result.addAll(get(modelClass, model, depth));
        }

        return result;
    }

    /**
     * Find models of defined class that have connection with this model.
     *
     * @param model model we attempt to find (must be saved before)
     * @return set of all models that contain reference to provided model
     */
    public Set<Model> get(Class<? extends Model> modelClass, Model model) {
        return get(modelClass, model, -1);
    }

    /**
     * Finds rows of modelClass that point at the given model. Collection columns are queried one
     * by one through their link table. Single-reference columns are merged into one OR selection,
     * for example two columns a and b referencing owner pk 7 give "a=? or b=?" with args
     * ["7","7"].
     */
    public Set<Model> get(Class<? extends Model> modelClass, Model model, int depth) {
        Class<? extends Model> ownerClass = model.getClass();
        // Only a saved model has a pk to search for, so an unsaved one is rejected.
        Long ownerPk = model.getPk();
        if (ownerPk == null) {
            throw new InvalidConfigurationException("Model has not been saved yet");
        }

        Table table = tableResolver.getTable(modelClass);

        Set<Model> result = new HashSet<>();
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new LinkedList<>();

        for (Column column : table.getColumns()) {
            // A column counts only when its reference class equals the owner's runtime class
            // exactly. A column declared with a superclass of the owner does not match.
            if (ownerClass.equals(column.getReferenceClass())) {
                if (column.isCollection()) {
                    result.addAll(get(modelClass, queryCreator.getReversedCollectionSelectStatement(table, column),
                            new String[]{ownerPk.toString()}, depth));
                } else {
                    selection.append(column.getName()).append("=?").append(" or ");
                    selectionArgs.add(ownerPk.toString());
                }
            }
        }

        if (selection.length() > 0) {
            // Cuts the trailing " or " left by the loop, so "a=? or b=? or " becomes "a=? or b=?".
            selection.delete(selection.lastIndexOf(" or "), selection.length());
            result.addAll(get(modelClass, null, selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]), null, null, depth));
        }

        return result;
    }

    /**
     * Save model in local database. Referenced models must be already saved.
     *
     * @param model model we want to save
     * @return model id, if any
     * @throws InvalidConfigurationException if model can't be saved
     */
    @Override
    public synchronized Long save(Model model) throws InvalidConfigurationException {
        // Referenced models must already have a pk, otherwise saving throws.
        return save(model, false);
    }

    @Override
    public synchronized Long saveAll(Model model) throws InvalidConfigurationException, IOException {
        // Saves the model and, recursively, every referenced model, all within one transaction.
        return save(model, true);
    }

    /**
     * Remove the model from database.
     *
     * @param model database model that should be removed (removes also the child composition models)
     * @throws InvalidConfigurationException when the model is not in database or problems with the models search.
     */
    @Override
    public synchronized void remove(Model model) throws InvalidConfigurationException {
        if (model.getPk() == null) {
            throw new InvalidConfigurationException("Model must be saved in database");
        }

        // Deletes the row and only its composition references. Plain references are left in place.
        remove(model.getClass(), model.getPk());
    }

    /**
     * Remove the model from database.
     *
     * @param modelClass model class
     * @param pk         model identifier that should be removed (also removes the child composition models)
     * @throws InvalidConfigurationException when the model is not in database or problems with the models search.
     */
    @Override
    public synchronized void remove(Class<? extends Model> modelClass, long pk) throws InvalidConfigurationException {
        // The final true limits the cascade to composition columns.
        removeAll(modelClass, "pk=?", new String[]{Long.valueOf(pk).toString()}, true);
    }

    /**
     * Remove the model from database.
     *
     * @param modelClass model class
     * @param where      where clause
     * @param args       arguments same as in SQLite.
     */
    public synchronized void remove(Class<? extends Model> modelClass, String where, String[] args) {
        removeAll(modelClass, where, args, true);
    }

    /**
     * Remove the model from database. Remove all connected models.
     *
     * @param model model
     * @throws InvalidConfigurationException
     */
    public synchronized void removeAll(Model model) throws InvalidConfigurationException {
        if (model.getPk() == null) {
            throw new InvalidConfigurationException("Model must be saved in database");
        }

        // Passing false makes the cascade follow every reference column, not only compositions.
        removeAll(model.getClass(), "pk=?", new String[]{model.getPk().toString()}, false);
    }

    /**
     * Clears all rows of the model's table. Referenced rows, link rows and media are not touched,
     * and SQLite errors are swallowed.
     */
    public synchronized void cleanData(Class<? extends Model> modelClass) throws InvalidConfigurationException {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        Table table = tableResolver.getTable(modelClass);
        try {
            db.delete(table.getName(), null, null);
        } catch (SQLiteException e) {
            // ignore errors
        }
    }

    /**
     * Appends the selection with AND, which relies on the statement from getSelectStatement
     * already ending in a WHERE clause. A limit of null or of zero and below adds no LIMIT clause.
     */
    String getQuery(Class<? extends Model> modelClass, String[] projection, String selection, String sortOrder, Long limit) {
        Table table = tableResolver.getTable(modelClass);
        StringBuilder query = new StringBuilder();
        query.append(queryCreator.getSelectStatement(table, projection));
        if (!TextUtils.isEmpty(selection)) {
            // Parentheses keep any OR inside the caller's selection from escaping the base
            // condition.
            query.append(" AND ( ").append(selection).append(" ) ");
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            query.append(" ORDER BY ").append(sortOrder);
        }
        if (limit != null && limit > 0) {
            query.append(" LIMIT ").append(limit);
        }
        return query.toString();
    }

    /**
     * Wraps the recursive save in one transaction. The work is committed only when
     * saveInCurrentTransaction returns normally, and endTransaction rolls everything back after
     * any exception.
     */
    protected Long save(Model model, boolean allReferences) {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        db.beginTransaction();

        Long modelPk;
        try {
            modelPk = saveInCurrentTransaction(db, model, model.getClass(), allReferences);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Only SQLiteException is rewrapped. InvalidConfigurationException from the recursive
            // save passes through unchanged after the rollback.
            throw new InvalidConfigurationException("Can't save object in database, details: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return modelPk;
    }

    /**
     * Remove models of defined class matching the selection
     *
     * @param modelClass        model class
     * @param where             selection query without selection arguments!
     * @param args              selection arguments
     * @param compositionsOnlys remove only compositions or all connected models
     */
    protected synchronized void removeAll(Class<? extends Model> modelClass, String where, String[] args, boolean compositionsOnlys) throws InvalidConfigurationException {
        // Selects the matched rows first so each one's references and media can be handled before
        // the rows themselves are deleted or marked.
        Table table = tableResolver.getTable(modelClass);
        SQLiteDatabase database = databaseConnection.getWritableDatabase();

        // The where clause and args are reused unchanged for the final delete or update, so they
        // must be valid on their own against this table.
        Cursor result = database.rawQuery(queryCreator.getSelectStatement(table) + " AND ( "
                + where + " )", args);
        if (result != null) {
            try {
                while (result.moveToNext()) {
                    for (Column column : table.getColumns()) {
                        // Simple columns are never followed. With compositionsOnlys,
                        // non-composition reference columns are skipped too. Either way a media
                        // column in this group has its stored media id removed, and IOException
                        // from the media service is ignored.
                        if (column.isSimple() || (compositionsOnlys && !column.isComposition())) {
                            if (column.isMedia()) {
                                int index = result.getColumnIndex(column.getName());
                                if (index > -1) {
                                    String mediaId = result.getString(index);
                                    if (mediaId != null) {
                                        try {
                                            mediaService.remove(mediaId);
                                        } catch (IOException ignore) {
                                        }
                                    }
                                }

                            }
                            continue;
                        }

                        // remove references first
                        if (column.isCollection()) {
                            // Link rows are read with the owner column at index 0 and the
                            // referenced column at index 1, the same order
                            // saveInCurrentTransaction writes them. The owner pk is concatenated
                            // into the SQL as a number.
                            String collectionTableName = SQLiteQueryCreator.getCollectionTableName(table, column);
                            List<String> collectionColumns = SQLiteQueryCreator.getCollectionColumns(table, column);
                            Cursor collectionResult = database.rawQuery("SELECT * FROM " + collectionTableName
                                    + " WHERE " + collectionColumns.get(0) + "=" + result.getLong(result.getColumnIndex("pk")), null);
                            if (collectionResult != null) {
                                try {
                                    while (collectionResult.moveToNext()) {
                                        Long refPk = collectionResult.getLong(collectionResult.getColumnIndex(collectionColumns.get(1)));
                                        // Recursion removes each referenced model with the same
                                        // compositionsOnlys flag, so the cascade goes as deep as
                                        // the references go.
                                        removeAll(column.getReferenceClass(), "pk=?", new String[]{refPk.toString()},
                                                compositionsOnlys);
                                    }
                                } finally {
                                    collectionResult.close();
                                }
                            }
                        } else {
                            // A foreign-key column missing from the cursor is skipped. Otherwise
                            // its value is treated as the referenced pk.
                            int index = result.getColumnIndex(column.getName());
                            if (index > -1) {
                                Long refPk = result.getLong(index);
                                removeAll(column.getReferenceClass(), "pk=?", new String[]{refPk.toString()},
                                        compositionsOnlys);
                            }
                        }

                    }
                }
            } finally {
                result.close();
            }
            // if everything is OK, then remove main model
            if (Database.DatabaseType.MIRROR.equals(mode)) {
                ContentValues values = new ContentValues();
                values.put("modelStatus", Model.ModelStatus.REMOVED.name());
                values.put("modificationTime", value2StringConverter.convertTo(Calendar.getInstance().getTime()));
                database.update(table.getName(), values, where, args);
            } else {
                database.delete(table.getName(), where, args);
            }
        }
    }

    /**
     * Returns null, not a cursor, when the readable database cannot be opened. An error from the
     * query itself still propagates as SQLiteException.
     */
    protected Cursor getResults(String query, String[] params) throws SQLiteException {
        Cursor result = null;
        SQLiteDatabase db;
        try {
            db = databaseConnection.getReadableDatabase();
        } catch (SQLiteException e) {
            return result;
        }
        result = db.rawQuery(query, params);
        return result;
    }

    /**
     * Loads the models linked to one owner row through the column's link table, converting rows
     * with the referenced class's mapping.
     */
    protected List<Model> getReferencedList(Table ownerTable, Column ownerColumn, long ownerPk, int depth) throws InvalidConfigurationException {
        return get(ownerColumn.getReferenceClass(),
                queryCreator.getCollectionSelectStatement(ownerTable, ownerColumn),
                new String[]{Long.valueOf(ownerPk).toString()}, depth);
    }

    /**
     * Converts the current cursor row and then resolves its references, one query per reference
     * column.
     */
    protected Model getModel(Table table, Cursor cursor, int depth) throws InvalidConfigurationException {
        Model model;
        try {
            model = cursorConverter.convertFrom(table.getModel(), cursor, Collections.EMPTY_MAP);
        } catch (ConversionException e) {
            throw new InvalidConfigurationException("Can't convert SQLite cursor to model, details: " + e.getMessage());
        }

        // With depth 0 the model is returned without references and marked incomplete. A positive
        // depth is reduced by one for the references, for example depth 1 loads the direct
        // references with depth 0, so they arrive flat and incomplete. A depth of -1 stays -1, so
        // the whole graph is loaded.
        if (depth != -1) {
            if (depth <= 0) {
                try {
                    ModelUtils.setModelComplete(model, false);
                } catch (IllegalAccessException e) {
                    throw new InvalidConfigurationException("Can't change model completeness");
                }

                return model;
            }
            depth--;
        }

        // Collection columns always get a list entry. Single references are looked up only when
        // their column is present in the cursor, so a projection without it leaves that field as
        // converted.
        Map<Column, Object> referenced = new HashMap<>();
        for (Column column : table.getColumns()) {
            if (column.isSimple()) continue;

            if (column.isCollection()) {
                referenced.put(column, getReferencedList(table, column, model.getPk(), depth));
            } else if (cursor.getColumnIndex(column.getName()) > -1) {
                Long refPk = cursor.getLong(cursor.getColumnIndex(column.getName()));
                // Each single reference triggers a separate select by pk, which yields null when
                // no row matches.
                referenced.put(column, get(column.getReferenceClass(), refPk, depth));
            }
        }
        if (!referenced.isEmpty()) {
            // The populator is called only when at least one reference column was resolved.
            objectPopulator.populate(model, referenced);
        }

        return model;
    }

    /**
     * Save model and, if requested, all referenced models. Don't use transactions, because they should be used in parent method.
     *
     * @param db         writable database
     * @param model      model we want to save
     * @param modelClass model class
     * @return model identifier, if exists
     * @throws SQLiteException
     * @throws InvalidConfigurationException
     */
    protected Long saveInCurrentTransaction(SQLiteDatabase db, Model model, Class<? extends Model> modelClass, boolean allReferences)
            throws SQLiteException, InvalidConfigurationException {
        // Must run inside a transaction that the caller opened and closes. The call creates the
        // table if needed, then builds the foreign keys and link lists before the row is written.
        Table table = tableHelper.getOrCreateTable(modelClass, db);
        Field field;
        Map<Column, Long> references = new HashMap<>();
        Map<Column, List<Long>> collections = new HashMap<>();

        // For an incomplete model the reference fields are not read, so no foreign keys are added
        // here and its link rows are left unchanged.
        if (model.isComplete()) {
            for (Column column : table.getColumns()) {
                if (column.isSimple()) continue;
                field = column.getModelField();
                if (field != null) {
                    field.setAccessible(true);

                    Object object;
                    try {
                        object = field.get(model);
                    } catch (IllegalAccessException e) {
                        throw new InvalidConfigurationException("Can't get value of " + field.getName() + " field");
                    }

                    // A null reference writes null into the foreign-key column. A null collection,
                    // like an empty one, removes all link rows for that column.
                    if (object == null) { // if there is no assigned referenced object
                        if (column.isCollection()) {
                            collections.put(column, Collections.EMPTY_LIST);
                        } else {
                            references.put(column, null);
                        }
                    } else { // if there is referenced object, save it if requested and then use its id
                        // A collection column whose field holds something other than a List falls
                        // through to the single-reference branch below and is cast to Model.
                        if (column.isCollection() && object instanceof List) {
                            List<Model> referencedModels = (List<Model>) object;
                            // A non-null empty list clears the link rows for that column, as a
                            // null field does.
                            if (!referencedModels.isEmpty()) {
                                List<Long> referencedPks = new ArrayList<>(referencedModels.size());
                                for (Model referencedModel : referencedModels) {
                                    // With allReferences each element is saved first, recursively
                                    // and in the same transaction, and the pk that save returns is
                                    // used. Otherwise each element must already carry a pk.
                                    if (allReferences) {
                                        referencedPks.add(saveInCurrentTransaction(db, referencedModel,
                                                column.getReferenceClass(), allReferences));
                                    } else {
                                        if (referencedModel.getPk() == null) {
                                            throw new InvalidConfigurationException("Referenced model has not been saved yet: "
                                                    + column.getName());
                                        }
                                        referencedPks.add(referencedModel.getPk());
                                    }
                                }
                                collections.put(column, referencedPks);
                            } else {
                                collections.put(column, Collections.EMPTY_LIST);
                            }
                        } else {
                            // Same rule for a single reference: save it first and use its new pk,
                            // or require an existing pk.
                            if (allReferences) {
                                references.put(column,
                                        saveInCurrentTransaction(db, (Model) object, column.getReferenceClass(), allReferences));
                            } else {
                                if (((Model) object).getPk() == null) {
                                    throw new InvalidConfigurationException("Referenced model has not been saved yet: "
                                            + column.getName());
                                }
                                references.put(column, ((Model) object).getPk());
                            }
                        }
                    }
                }
            }
        }

        ContentValues values;
        try {
            // The cloudModel option is set to false for this local conversion. The foreign keys
            // collected above are then written over whatever the converter put into those columns.
            values = modelConverter.convertTo(modelClass, model, Collections.singletonMap("cloudModel", Boolean.FALSE));
        } catch (ConversionException e) {
            throw new InvalidConfigurationException("Can't convert model to ContentValues object, details: "
                    + e.getMessage());
        }
        //puts all foreign keys
        for (Map.Entry<Column, Long> refEntry : references.entrySet()) {
            values.put(refEntry.getKey().getName(), refEntry.getValue());
        }
        // update model data
        Date modelModificationTime = Calendar.getInstance().getTime();
        // The row gets the next version. For example, a model at version 3 is stored as 4, and the
        // in-memory model is set to 4 below.
        values.put("version", model.getVersion() + 1L);
        values.put("modificationTime",
                value2StringConverter.convertTo(modelModificationTime));
        values.put("modelStatus", Model.ModelStatus.SAVED.name());

        // update or insert new model
        if (model.getPk() != null) {
            // An existing pk means update in place. Otherwise the row is inserted, and the new pk
            // is set on the model so that the link rows and the caller can use it.
            db.update(table.getName(), values, "pk = ?", new String[]{model.getPk().toString()});
        } else {
            Long pk = db.insertOrThrow(table.getName(), null, values);
            try {
                ModelUtils.setPk(model, pk);
            } catch (IllegalAccessException e) {
                throw new InvalidConfigurationException("Can't set model primary key");
            }
        }
        try {
            // The model's version, modification time and status are set after the write so that
            // they match the row just stored.
            ModelUtils.setVersion(model, model.getVersion() + 1L);
            ModelUtils.setModelModificationTime(model, modelModificationTime);
            ModelUtils.setModelStatus(model, Model.ModelStatus.SAVED);
        } catch (IllegalAccessException e) {
            throw new InvalidConfigurationException("Can't change model version");
        }

        // Link rows need the owner's pk, so they are rebuilt only after the insert or update. Old
        // rows are deleted first, then one row is inserted for each referenced pk, and duplicate
        // pks produce duplicate link rows.
        for (Map.Entry<Column, List<Long>> refEntry : collections.entrySet()) {
            String collectionTableName = SQLiteQueryCreator.getCollectionTableName(table, refEntry.getKey());
            List<String> collectionColumns = SQLiteQueryCreator.getCollectionColumns(table, refEntry.getKey());
            removeReferences(db, collectionTableName, collectionColumns.get(0), model.getPk());
            List<Long> pks = refEntry.getValue();
            if (pks != null && !pks.isEmpty()) {
                for (Long pk : pks) {
                    ContentValues collectionValues = new ContentValues();
                    collectionValues.put(collectionColumns.get(0), model.getPk());
                    collectionValues.put(collectionColumns.get(1), pk);

                    db.insertOrThrow(collectionTableName, null, collectionValues);
                }
            }
        }
        // For a new model this is the pk set just above.
        return model.getPk();
    }

    /**
     * Deletes every link row whose owner column holds ownerPk. It is used to reset a collection
     * before it is rewritten.
     */
    protected void removeReferences(SQLiteDatabase writableDb, String refTable, String ownerColumn, long ownerPk) {
        writableDb.delete(refTable, ownerColumn + "=?", new String[]{Long.valueOf(ownerPk).toString()});
    }

    /**
     * Required before any read or write, since every database access goes through this connection.
     */
    public void setDatabaseConnection(SQLiteConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }

    public void setQueryCreator(QueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    public void setTableHelper(SQLiteTableHelper tableHelper) {
        this.tableHelper = tableHelper;
    }

    public void setModelConverter(AdvancedConverter<Model, ContentValues> modelConverter) {
        this.modelConverter = modelConverter;
    }

    public void setCursorConverter(AdvancedConverter<Model, Cursor> cursorConverter) {
        this.cursorConverter = cursorConverter;
    }

    public void setValue2StringConverter(Converter<Object, String> value2StringConverter) {
        this.value2StringConverter = value2StringConverter;
    }

    public void setObjectPopulator(Populator objectPopulator) {
        this.objectPopulator = objectPopulator;
    }

    public void setMediaService(LocalBitmapService mediaService) {
        this.mediaService = mediaService;
    }

    /**
     * Setting no mode leaves it null, which acts like any non-MIRROR mode, so rows are deleted.
     */
    public void setMode(Database.DatabaseType mode) {
        this.mode = mode;
    }

    /**
     * Converts rows lazily with the given table and depth, so each next() may run further queries
     * to load references.
     */
    private class SQLiteIterator<T extends Model> implements Iterator<T> {
        private Cursor cursor;
        private Table table;
        private int depth;

        public SQLiteIterator(Cursor cursor, Table table, int depth) {
            this.cursor = cursor;
            this.table = table;
            this.depth = depth;
        }

        @Override
        public boolean hasNext() {
            // A non-empty cursor has another row as long as it is not on the last one. This also
            // holds before the first moveToNext. A null or empty cursor yields nothing, and the
            // cursor is closed once no row is left.
            boolean hasNext = cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && !cursor.isLast();
            // Closing here releases the cursor as soon as the caller learns that no rows remain.
            if (!hasNext && cursor != null) {
                cursor.close();
            }
            return hasNext;
        }

        @Override
        public T next() {
            // The cursor is also closed when next() is called with no row left.
            if (!cursor.moveToNext()) {
                cursor.close();
                throw new IndexOutOfBoundsException();
            }
            // Each call advances the shared cursor by one row. The iterator is therefore
            // single-pass and not shared across threads.
            return (T) getModel(table, cursor, depth);
        }

        @Override
        public void remove() {
        }
    }
}
