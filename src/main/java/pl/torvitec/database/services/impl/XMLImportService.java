/*
 * Loads XML in the layout written by the export service into the local database, inserting or
 * updating rows inside a single transaction. insertOrUpdate parses the stream and checks that the
 * root element name matches the configured database name. It then walks the model classes and
 * passes each top-level element named after a class's table to importElement. importElement
 * settles the row's pk, writes the row's scalar columns, and recurses through getChildPk into
 * referenced and collected elements. resolveReference finds a pk from attribute values when none
 * is given. Any failure rolls back the whole import.
 */
package pl.torvitec.database.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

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
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.ImportService;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.XmlUtils;

public class XMLImportService implements ImportService {

    private TableResolver tableResolver;
    private SQLiteConnection databaseConnection;
    private String2ContentValuesConverter string2ContentValuesConverter;
    private DatabaseConfiguration configuration;
    /**
     * Unlike tableResolver, this helper creates a table when it is missing, so importing into a
     * fresh database works.
     */
    private SQLiteTableHelper tableHelper;

    @Deprecated
    public XMLImportService() {
    }

    /**
     * Returns the instance registered as "xmlImportService"; a null lookup raises the unchecked
     * InvalidConfigurationException.
     */
    public static XMLImportService getInstance(Context context, DatabaseConfiguration configuration) {
        Database database = Database.forContext(context, configuration);
        XMLImportService service = (XMLImportService) database.getInstance("xmlImportService");
        if (service == null) {
            throw new InvalidConfigurationException("Can not use local database in current configuration");
        }
        return service;
    }

    @Override
    public int insert(InputStream is) throws InvalidConfigurationException, ImportException {
        // Imports in insert mode without deleting any existing rows.
        return insert(is, false);
    }

    @Override
    public int insert(InputStream is, boolean cleanDatabase) throws InvalidConfigurationException, ImportException {
        return insertOrUpdate(is, true, cleanDatabase);
    }

    @Override
    public int update(InputStream is) throws InvalidConfigurationException, ImportException {
        // Update mode never deletes rows; every element must carry a pk attribute or resolvable
        // attributes, otherwise importElement throws an ImportException.
        return insertOrUpdate(is, false, false);
    }

    /**
     * fullImport selects insert mode, which allows elements without a pk and enforces not-null
     * columns. cleanDatabase empties each table that has elements in the document before that
     * table's elements are imported. The return value counts only the top-level elements; nested
     * references and collection items are not counted.
     */
    protected int insertOrUpdate(InputStream is, boolean fullImport, boolean cleanDatabase) throws InvalidConfigurationException, ImportException {
        SQLiteDatabase db = databaseConnection.getWritableDatabase();
        // setTransactionSuccessful is reached only when nothing threw. endTransaction in the
        // finally block therefore commits a complete import or rolls back every insert, update and
        // table clean made during it.
        db.beginTransaction();
        try {
            int importedCount = 0;
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed input where the parser allows it
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignore) {
                // feature not supported by this parser
            }
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            // normalize merges adjacent text nodes, so getTextContent later sees each value as a
            // single string.
            doc.getDocumentElement().normalize();
            final String databaseName = doc.getDocumentElement().getNodeName();
            // The document's root name must equal the configured database name, which is the name
            // export writes for its root.
            if (!databaseName.equals(configuration.getDatabaseName())) {
                throw new ImportException("Data for database \"" + databaseName + "\" can not be applied to \"" + configuration.getDatabaseName() + "\"");
            }
            Element rootElement = doc.getDocumentElement();
            tableResolver.resolveTables();
            Set<Class<? extends Model>> classes = Config.getAllChildren(configuration, Config.getHierarchyRoot(configuration));
            for (Class<? extends Model> mClass : classes) {
                // getOrCreateTable makes sure the table exists before any delete or insert on it.
                Table table = tableHelper.getOrCreateTable(mClass, db);
                List<Node> nList = XmlUtils.getDirectChildrenByName(rootElement, table.getName());
                // A table with no elements in the document is left untouched, even when
                // cleanDatabase is set.
                if (!nList.isEmpty()) {
                    if (cleanDatabase) {
                        try {
                            // Passing a null where clause deletes every row of the table.
                            db.delete(table.getName(), null, null);
                        } catch (SQLiteException e) {
                            throw new InvalidConfigurationException("Can't clean table " + table.getName() + ", details: " + e.getMessage());
                        }
                    }
                    for (Node nNode : nList) {
                        try {
                            // Non-element nodes are skipped and do not count toward the total.
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                importElement(db, table, (Element) nNode, fullImport);
                                importedCount++;
                            }
                        } catch (SQLiteException | NumberFormatException | ConversionException e) {
                            // A non-numeric pk attribute raises a NumberFormatException, which is
                            // reported here as an ImportException with the original message.
                            throw new ImportException("Can't import data, details: " + e.getMessage());
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            return importedCount;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ImportException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resolves the row's pk, decides between insert and update, writes the row and its
     * collections, and returns the final pk. Nested elements are imported through recursion before
     * the owning row is written, so reference values are real pks. insert is passed unchanged into
     * every level of that recursion.
     */
    protected long importElement(SQLiteDatabase db, Table table, Element element, boolean insert) throws ImportException {
        Long pk = null;
        ContentValues values = new ContentValues();
        if (element.hasAttributes()) {
            if (element.hasAttribute("pk")) {
                pk = Long.parseLong(element.getAttribute("pk"));
            } else if (!element.hasChildNodes()) {
                NamedNodeMap elementAttributes = element.getAttributes();
                Map<String, String> attributesMap = new HashMap<>();
                for (Column column : table.getColumns()) {
                    Node elementAttribute = elementAttributes.getNamedItem(column.getName());
                    if (elementAttribute != null) {
                        String value = elementAttribute.getNodeValue();
                        if (!TextUtils.isEmpty(value)) {
                            attributesMap.put(column.getName(), value);
                        }
                    }
                }
                if (attributesMap.size() > 0) {
                    // resolveReference either returns the pk of exactly one existing row or
                    // throws, so an element resolved here is always treated as existing below.
                    pk = resolveReference(db, table, attributesMap);
                }
            }
        }

        // Without a pk, update mode has no row to target; insert mode can continue, because SQLite
        // then assigns a new row id.
        if (insert == false && pk == null) {
            throw new ImportException("Can't update database without primary keys");
        }

        boolean existing = false;
        if (pk != null) {
            // Checks whether a row with this pk already exists; that decides between the update
            // and insert branches below.
            Cursor result = db.query(table.getName(), new String[]{"pk"}, "pk=?", new String[]{pk.toString()}, null, null, null, null);
            if (result.moveToFirst()) {
                // model exists
                existing = true;
            } else {
                // model not exists so we need to insert it. Insert with given id.
                values.put("pk", pk);
            }
            result.close();
        }

        // An existing row referenced by a childless element is left unchanged. Example: <city
        // pk="5"/> with row 5 present returns 5 at once. The same element with no row 5 goes on
        // and inserts a row holding only pk 5.
        boolean modify = existing && !element.hasChildNodes() ? false : true;
        if (!modify) {
            // simple reference
            return pk;
        }

        Map<Column, List<Node>> collections;
        collections = new HashMap<>();
        // Only the first direct child named after each column is used.
        for (Column column : table.getColumns()) {
            List<Node> node = XmlUtils.getDirectChildrenByName(element, column.getName());
            if (!node.isEmpty()) {
                Node item = node.get(0);
                if (column.isCollection()) {
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        // Collection items are only gathered here and written after the owner row,
                        // because the join rows need the owner's final pk.
                        List<Node> children = XmlUtils.getDirectChildrenByName((Element) item, column.getReferenceTable());
                        collections.put(column, children);
                    }
                } else if (column.isReference()) {
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        // The referenced element is imported or resolved first, and its pk is
                        // stored in this row's reference column.
                        Long modelPk = getChildPk(db, insert, column, (Element) item);
                        if (modelPk != null) {
                            values.put(column.getName(), modelPk);
                        }
                    }
                } else {
                    // The converter parses the text for the column's type and writes the result
                    // into values.
                    string2ContentValuesConverter.convert(item.getTextContent(), column, values);
                }
            } else {
                // In insert mode, a missing element for a not-null column with no default and no
                // pk role is an error. In update mode, a missing element simply leaves that column
                // unchanged.
                if (insert && column.isNotNull() && column.getDefaultValue() == null && !column.isPk()) {
                    throw new ImportException("Field " + column.getName() + " can not be null");
                }
            }
        }
        // Reached, for example, by an existing row whose element has children but none named after
        // a table column.
        if (values.size() == 0) {
            throw new ImportException("No data to be saved for " + table.getName());
        }
        if (existing) {
            // update, also on insert: an existing row keeps its pk
            if (existing) {
                db.update(table.getName(), values, "pk=?", new String[]{pk.toString()});
            } else {
                throw new ImportException("Can't update not existing model");
            }
        } else {
            // The row id returned by the insert becomes pk and is used for the join rows below.
            pk = db.insertOrThrow(table.getName(), null, values);
        }
        for (Map.Entry<Column, List<Node>> entry : collections.entrySet()) {
            final Column column = entry.getKey();
            final List<Node> subnodes = entry.getValue();
            final String collectionTableName = SQLiteQueryCreator.getCollectionTableName(table, column);
            final List<String> refColumns = SQLiteQueryCreator.getCollectionColumns(table, column);
            try {
                // The owner's stored join rows are deleted first, so the document's collection
                // replaces them completely; an empty collection element clears the collection.
                db.delete(collectionTableName, refColumns.get(0) + "=?", new String[]{pk.toString()});
            } catch (SQLiteException e) {
                throw new InvalidConfigurationException("Can't clean table " + collectionTableName + ", details: " + e.getMessage());
            }
            if (!subnodes.isEmpty()) {
                for (Node subnode : subnodes) {
                    Long subPk = null;
                    if (subnode.getNodeType() == Node.ELEMENT_NODE) {
                        subPk = getChildPk(db, insert, column, (Element) subnode);
                    }
                    // insert data
                    if (subPk != null) {
                        ContentValues collection = new ContentValues();
                        // Index 0 is the owner column and index 1 the item column, the same order
                        // export reads them in.
                        collection.put(refColumns.get(0), pk);
                        collection.put(refColumns.get(1), subPk);
                        db.insertOrThrow(collectionTableName, null, collection);
                    }
                }
            }
        }
        return pk;
    }

    private Long getChildPk(SQLiteDatabase db, boolean insert, Column column, Element element) throws ImportException {
        // The referenced class's table comes from tableResolver, so it must already have been
        // resolved.
        final Table refTable = tableResolver.getTable(column.getReferenceClass());
        return importElement(db, refTable, element, insert);
    }

    /**
     * Builds an AND of column=? terms from data and expects exactly one matching row. Example:
     * {name=Oslo, country=NO} gives "name=? and country=?" with arguments ["Oslo", "NO"],
     * following the map's iteration order. Zero matching rows or more than one raise an
     * ImportException; a single row yields its pk.
     */
    protected Long resolveReference(SQLiteDatabase db, Table table, Map<String, String> data) throws ImportException {
        if (data == null || data.size() <= 0) {
            throw new ImportException("Can't resolve model " + table.getName());
        }
        StringBuilder whereArgs = new StringBuilder();
        String[] arguments = new String[data.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            whereArgs.append(entry.getKey());
            whereArgs.append("=?");
            whereArgs.append(" and ");
            arguments[i++] = entry.getValue();
        }
        // data is non-empty at this point, so at least one " and " exists, and removing the last
        // one drops the trailing separator.
        whereArgs.delete(whereArgs.lastIndexOf(" and "), whereArgs.length());
        try {
            Cursor search = db.query(table.getName(), new String[]{"pk"}, whereArgs.toString(), arguments, null, null, null);
            // The ImportExceptions thrown here are not caught by the SQLiteException handler
            // below, so they reach the caller with their own message.
            if (search.getCount() > 1) {
                search.close();
                throw new ImportException("Reference defined by " + data.toString() + " is ambiguous");
            } else if (!search.moveToFirst()) {
                search.close();
                throw new ImportException("Can't find model " + table.getName() + " defined by " + data.toString());
            } else {
                Long pk = search.getLong(0);
                search.close();
                return pk;
            }
        } catch (SQLiteException se) {
            // A query failure, such as a column name the table lacks, is reported as an
            // ImportException naming the table and the lookup data.
            throw new ImportException("Can't find model " + table.getName() + " defined by " + data.toString() + ", details: " + se.getMessage());
        }
    }

    /**
     * The five setters below inject the collaborators; insertOrUpdate, importElement and
     * getChildPk use all five.
     */
    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    public void setDatabaseConnection(SQLiteConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }

    public void setString2ContentValuesConverter(String2ContentValuesConverter string2ContentValuesConverter) {
        this.string2ContentValuesConverter = string2ContentValuesConverter;
    }

    public void setConfiguration(DatabaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setTableHelper(SQLiteTableHelper tableHelper) {
        this.tableHelper = tableHelper;
    }

}
