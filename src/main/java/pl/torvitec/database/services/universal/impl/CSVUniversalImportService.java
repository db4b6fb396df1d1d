/*
 * Imports CSV rows into the SQLite table of a model class inside one transaction. insertOrUpdate
 * gets or creates the table, optionally empties it, and reads the header row, which fixUTF8 cleans
 * and mapColumns pairs with table columns and with reference lookup fields. Each later line goes
 * through importLine, which converts plain values, resolves references directly or through
 * resolveReference, inserts or updates the row, and then rewrites the collection link rows. The
 * four setters must run before any import, because the collaborators are used without null checks.
 * A failure on any line ends the transaction unsuccessfully, so none of the lines are kept.
 */
package pl.torvitec.database.services.universal.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.opencsv.CSVReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.sql.String2ContentValuesConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.queries.creators.SQLiteQueryCreator;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.SQLiteTableHelper;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.services.universal.UniversalImportService;
import pl.torvitec.database.utils.ProjectProperties;

public class CSVUniversalImportService implements UniversalImportService {
    /**
     * InputStreamReader keeps a byte order mark as an ordinary character, so fixUTF8 strips it
     * from header cells before they are compared with column names.
     */
    private static final String UTF8_BOM = "\uFEFF";

    /**
     * Supplies the field separator, the collection item separator regex and the rich header regex,
     * each read by key.
     */
    private ProjectProperties properties;
    private SQLiteConnection databaseConnection;
    private String2ContentValuesConverter string2ContentValuesConverter;
    private SQLiteTableHelper tableHelper;

    /**
     * The no-argument form leaves every collaborator null until the setters are called;
     * getInstance returns an instance taken from the Database registry instead.
     */
    @Deprecated
    public CSVUniversalImportService() {
    }

    /**
     * A null result from the registry lookup becomes InvalidConfigurationException, which is
     * unchecked because this method declares no throws clause.
     */
    public static CSVUniversalImportService getInstance(Context context, DatabaseConfiguration configuration) {
        CSVUniversalImportService instance = (CSVUniversalImportService) Database.forContext(context, configuration).getInstance("csvImportService");

        if (instance == null) {
            throw new InvalidConfigurationException("Can not use local database in current configuration");
        }

        return instance;
    }

    @Override
    public int insert(InputStream csv, Class<? extends Model> model) throws ImportException, InvalidConfigurationException {
        return insert(csv, model, false);
    }

    @Override
    public int insert(InputStream csv, Class<? extends Model> model, boolean cleanBeforeImport) throws ImportException, InvalidConfigurationException {
        // fullImport=true sends each row through insertOrThrow and makes mapColumns reject missing
        // required columns.
        return insertOrUpdate(csv, model, true, cleanBeforeImport);
    }

    @Override
    public int update(InputStream csv, Class<? extends Model> model) throws ImportException, InvalidConfigurationException {
        // Updates never clear the table, and they need a pk header so that each row can be matched
        // by "pk=?".
        return insertOrUpdate(csv, model, false, false);
    }

    /**
     * Returns the number of lines written; lines that are too short are skipped and not counted.
     */
    protected int insertOrUpdate(InputStream csv, Class<? extends Model> model, boolean fullImport, boolean cleanBeforeImport) throws ImportException, InvalidConfigurationException {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        int successImported = 0;

        // The table clean and every row share this transaction, so a failing line also undoes the
        // clean.
        db.beginTransaction();

        try {
            Table table = tableHelper.getOrCreateTable(model, db);

            if (cleanBeforeImport) {
                try {
                    db.delete(table.getName(), null, null);
                } catch (SQLiteException exception) {
                    throw new InvalidConfigurationException("Can't clean table " + table.getName() + ", details: " + exception.getMessage());
                }
            }

            // Only the first character of the configured separator is used.
            CSVReader csvReader = new CSVReader(new InputStreamReader(csv), properties.getString("import.csv.separator").charAt(0));
            Iterator<String[]> csvIterator = csvReader.iterator();

            String[] headerRow = csvIterator.next();
            // An empty stream has no header row.
            if (headerRow == null) {
                throw new ImportException("No header row to import into " + table.getName());
            }
            // fixUTF8 edits the array in place and returns the same array.
            headerRow = fixUTF8(headerRow);

            Headers headers = mapColumns(table, headerRow, fullImport);

            Map<Integer, Column> columnsMap = headers.header2ColumnMap;
            Map<Integer, String> referenceFieldMap = headers.header2RefFieldMap;

            while (csvIterator.hasNext()) {
                try {
                    String[] line = csvIterator.next();

                    // The row is compared with the header length, so a short row is skipped, while
                    // a longer row is accepted and its extra cells are ignored. For example, with
                    // 4 headers a 3-cell row is skipped and a 5-cell row is imported.
                    if (line.length < headerRow.length) {
                        // skip incomplete lines
                        continue;
                    }

                    importLine(db, table, line, columnsMap, referenceFieldMap, fullImport);

                    ++successImported;
                } catch (SQLiteException | NumberFormatException | ConversionException exception) {
                    throw new ImportException("Can't import data [line " + (successImported + 1) + "], details: " + exception.getMessage());
                }
            }

            // This is reached only when every line succeeded; otherwise endTransaction rolls
            // everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return successImported;
    }

    /**
     * Columns fall into three cases: collection columns are deferred, simple columns go through
     * the converter, and any other column holds the pk of a single referenced row.
     */
    protected void importLine(SQLiteDatabase db, Table table, String[] line, Map<Integer, Column> columnsMap, Map<Integer, String> referenceFieldMap, boolean fullImport) throws ImportException {
        ContentValues values = new ContentValues();
        Map<Integer, Column> collections = new HashMap<>();

        for (Map.Entry<Integer, Column> entry : columnsMap.entrySet()) {
            Column column = entry.getValue();
            Integer position = entry.getKey();
            String value = trimString(line[position]);

            if (column.isCollection()) {
                // Link rows need this row's pk, which on insert is known only after insertOrThrow,
                // so collections are handled last.
                collections.put(position, column);
            } else if (column.isSimple()) {
                string2ContentValuesConverter.convert(value, column, values);
            } else {
                // An empty reference cell leaves the column out of values, so an update keeps its
                // old value.
                if (!TextUtils.isEmpty(value)) {
                    Long refPk;

                    // A rich header supplies a field for looking up the value; without one, the
                    // cell must itself be the referenced pk.
                    if (referenceFieldMap.containsKey(position)) {
                        String refField = referenceFieldMap.get(position);
                        refPk = resolveReference(db, column, value, refField);
                    } else {
                        refPk = Long.parseLong(value);
                    }

                    values.put(column.getName(), refPk);
                }
            }
        }

        // This is null when the CSV has no pk column or the cell converted to nothing; on insert
        // it is replaced by the row ID that insertOrThrow returns.
        Long pk = values.getAsLong("pk");

        if (fullImport) {
            pk = db.insertOrThrow(table.getName(), null, values);
        } else {
            if (pk == null) {
                throw new ImportException("Can't update model without primary key");
            }

            db.update(table.getName(), values, "pk=?", new String[]{pk.toString()});
        }

        // Existing links for this row are deleted and rebuilt from the cell, so the cell replaces
        // the collection rather than adding to it.
        for (Map.Entry<Integer, Column> reference : collections.entrySet()) {
            String refTable = SQLiteQueryCreator.getCollectionTableName(table, reference.getValue());
            // Judging by the inserts below, element 0 holds the owning row's pk and element 1
            // holds the referenced pk.
            List<String> refColumns = SQLiteQueryCreator.getCollectionColumns(table, reference.getValue());
            Integer position = reference.getKey();
            Column column = reference.getValue();

            try {
                db.delete(refTable, refColumns.get(0) + "=?", new String[]{pk.toString()});
            } catch (SQLiteException exception) {
                // This exception is not caught by the loop's catch in insertOrUpdate, but it still
                // ends the transaction without success.
                throw new InvalidConfigurationException("Can't clean table " + refTable + ", details: " + exception.getMessage());
            }

            String listOfRef = trimString(line[reference.getKey()]);
            // With a pattern matching commas, "3,,5" yields "3", "" and "5", and the empty item is
            // skipped; an empty cell yields only "" and so leaves the collection empty after the
            // delete above.
            String[] items = listOfRef.split(properties.getString("import.csv.array.separator.regexp"));

            if (items == null || items.length <= 0) {
                continue;
            }

            for (String ref : items) {
                if (!TextUtils.isEmpty(ref)) {
                    Long refPk;

                    if (referenceFieldMap.containsKey(position)) {
                        String refField = referenceFieldMap.get(position);
                        refPk = resolveReference(db, column, ref, refField);
                    } else {
                        refPk = Long.parseLong(ref);
                    }

                    ContentValues collectionValues = new ContentValues();

                    collectionValues.put(refColumns.get(0), pk);
                    collectionValues.put(refColumns.get(1), refPk);

                    db.insertOrThrow(refTable, null, collectionValues);
                }
            }
        }
    }

    /**
     * Exactly one row of the referenced table must have refField equal to value, and that row's pk
     * is returned; an empty field name from the header pattern is rejected.
     */
    protected Long resolveReference(SQLiteDatabase db, Column column, String value, String refField) throws ImportException {
        if (TextUtils.isEmpty(refField)) {
            throw new ImportException("Can't resolve column " + column.getName());
        }

        Cursor search;
        Long pk;

        try {
            // The field name is quoted as an identifier, while the value is passed as a bound
            // argument.
            search = db.query(column.getReferenceTable(), new String[]{"pk"}, quoteIdentifier(refField) + "=?", new String[]{value}, null, null, null);

            // The cursor is closed before each throw, so neither the ambiguous case nor the
            // not-found case leaves it open.
            if (search.getCount() > 1) {
                search.close();
                throw new ImportException("Value " + value + " of " + refField + " is ambiguous");
            } else if (!search.moveToFirst()) {
                search.close();
                throw new ImportException("Can't find model of " + column.getReferenceTable() + " where " + refField + " equals " + value);
            }

            pk = search.getLong(0);
            search.close();
        } catch (SQLiteException exception) {
            throw new ImportException("Can't find model of " + column.getReferenceTable() + " where " + refField + " equals " + value + ", details: " + exception.getMessage());
        }

        return pk;
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so my"col becomes "my""col".
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Each cell is trimmed before the leading BOM is checked, and the array passed in is changed
     * in place.
     */
    protected String[] fixUTF8(String[] headerRow) {
        for (int i = 0; i < headerRow.length; ++i) {
            headerRow[i] = trimString(headerRow[i]);

            if (headerRow[i].startsWith(UTF8_BOM)) {
                headerRow[i] = headerRow[i].substring(1);
            }
        }

        return headerRow;
    }

    /**
     * Matches header to a columns and columns to reference fields necessary to resolve references
     *
     * @param table         table representing model
     * @param columnHeaders headers from a first line of a CSV file
     * @param fullImport    do full import or only update
     * @return two maps headerIndex-to-Column and position-to-fieldName
     * @throws ImportException when one of required column is not found
     * @throws ImportException when during update primary key (pk) is not found
     */
    protected Headers mapColumns(Table table, String[] columnHeaders, boolean fullImport) throws ImportException {
        Headers headers = new Headers();
        boolean foundPk = false;

        // Group 1 must capture the column name and group 2 the referenced field, as read below.
        Pattern richHeader = Pattern.compile(properties.getString("import.csv.header.regexp"));

        // The outer loop runs over table columns, so each column takes the first matching header
        // and headers matching no column are ignored.
        for (Column column : table.getColumns()) {
            Integer index = null;

            for (int i = 0; i < columnHeaders.length; ++i) {
                if (column.getName().equals(columnHeaders[i])) {
                    index = i;
                    // The pk counts as found only through an exact header match.
                    foundPk |= column.isPk();
                    break;
                } else if (column.isSimple()) {
                    continue;
                }

                Matcher matcher = richHeader.matcher(columnHeaders[i]);

                // Because find() is used rather than matches(), the pattern may match only part of
                // the header unless it is anchored.
                if (matcher.find() && column.getName().equals(matcher.group(1))) {
                    index = i;
                    headers.header2RefFieldMap.put(index, matcher.group(2));
                    break;
                }
            }

            if (index != null) {
                headers.header2ColumnMap.put(index, column);
            } else if (fullImport && column.isNotNull() && column.getDefaultValue() == null && !column.isPk()) {
                throw new ImportException("Field " + column.getName() + " can not be null");
            }
        }

        if (!fullImport && !foundPk) {
            throw new ImportException("Can't update database without primary keys");
        }

        return headers;
    }

    /**
     * Trims leading and trailing whitespace, so "  a b \t" becomes "a b". A cell containing a line
     * break does not match, because . excludes line terminators, and is returned unchanged.
     */
    protected String trimString(String string) {
        Pattern pattern = Pattern.compile("^\\s*(.*?)\\s*$");
        Matcher matcher = pattern.matcher(string);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return string;
    }

    public void setDatabaseConnection(SQLiteConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }

    public void setString2ContentValuesConverter(String2ContentValuesConverter string2ContentValuesConverter) {
        this.string2ContentValuesConverter = string2ContentValuesConverter;
    }

    public void setTableHelper(SQLiteTableHelper tableHelper) {
        this.tableHelper = tableHelper;
    }

    public void setProperties(ProjectProperties properties) {
        this.properties = properties;
    }

    /**
     * Created by mapColumns. The reference field map has entries only for headers that matched the
     * rich header pattern.
     */
    protected class Headers {
        public Map<Integer, Column> header2ColumnMap = new HashMap<>(); // headerIndex -> column
        public Map<Integer, String> header2RefFieldMap = new HashMap<>(); // headerIndex -> referenceField
    }
}
