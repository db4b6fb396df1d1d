/*
 * Writes every row of every configured model table into a single XML document and serialises it to
 * an output stream. export builds a DOM tree whose root element carries the database name. It
 * walks the model classes under the hierarchy root, selects each class's table, and turns each row
 * into an element through exportElement. When a row holds a composition, addChild and
 * findElementById move the already exported element of the composed row under its owner. All
 * collaborators arrive through the setters, and export dereferences all six of them.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.sql.Cursor2ValueConverter;
import pl.torvitec.database.converters.impl.sql.Value2StringConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.ExportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.queries.creators.QueryCreator;
import pl.torvitec.database.queries.creators.SQLiteQueryCreator;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.ExportService;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.XmlUtils;

public class XMLExportService implements ExportService {

    private TableResolver tableResolver;
    private QueryCreator queryCreator;
    private SQLiteConnection databaseConnection;
    private Cursor2ValueConverter cursor2ValueConverter;
    private Value2StringConverter value2StringConverter;
    private DatabaseConfiguration configuration;

    /**
     * Creates an unwired instance; until every setter below has run, export fails with a
     * NullPointerException on the first missing collaborator.
     */
    @Deprecated
    public XMLExportService() {
    }

    /**
     * Fetches the instance registered as "xmlExportService" for this context and configuration. A
     * null lookup means the configuration has no local database and raises an
     * InvalidConfigurationException; the throw has no throws clause, so that exception is
     * unchecked.
     */
    public static XMLExportService getInstance(Context context, DatabaseConfiguration configuration) {
        Database database = Database.forContext(context, configuration);
        XMLExportService service = (XMLExportService) database.getInstance("xmlExportService");
        if (service == null) {
            throw new InvalidConfigurationException("Can not use local database in current configuration");
        }
        return service;
    }

    @Override
    public void export(OutputStream output) throws InvalidConfigurationException, ExportException {
        // The stream is checked before the database is opened, so a null target touches nothing.
        if (output == null) {
            throw new ExportException("Target output stream can not be null");
        }
        SQLiteDatabase db = databaseConnection.getReadableDatabase();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            // The root element is named after the database; XMLImportService rejects any document
            // whose root name differs from its own database name.
            Element rootElement = doc.createElement(configuration.getDatabaseName());
            doc.appendChild(rootElement);

            // Tables must be resolved before getTable is called for each class below.
            tableResolver.resolveTables();
            // The iteration order of this set sets the order of top-level elements in the output,
            // and the composition handling depends on that order.
            Set<Class<? extends Model>> classes = Config.getAllChildren(configuration, Config.getHierarchyRoot(configuration));
            for (Class<? extends Model> mClass : classes) {
                Table table = tableResolver.getTable(mClass);
                Cursor result;
                try {
                    // If the select fails, for example because the table was never created, or
                    // returns no cursor, the table is skipped silently rather than aborting the
                    // export.
                    result = db.rawQuery(queryCreator.getSelectStatement(table), null);
                    if (result == null) {
                        continue;
                    }
                } catch (SQLiteException e) {
                    continue;
                }
                // Referenced tables come first in classes, so a composed row is already exported
                // when its owner is, and moves under the owner.
                while (result.moveToNext()) {
                    try {
                        // rootElement is passed in so that exportElement can pull already exported
                        // composed rows out of it before this row's element is appended.
                        Element element = exportElement(doc, rootElement, result, table, db);
                        rootElement.appendChild(element);
                    } catch (SQLiteException | NumberFormatException | ConversionException e) {
                        // The cursor is closed before the failure is rethrown as an
                        // ExportException carrying the original message.
                        result.close();
                        throw new ExportException("Can't export data, details: " + e.getMessage());
                    }
                }
                result.close();
            }
            /* Write the document into the output stream */
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A default Transformer copies the tree as-is; this method does not close the output
            // stream, so closing it is left to the caller.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(output);

            transformer.transform(source, result);
        } catch (ParserConfigurationException | TransformerException exc) {
            throw new ExportException(exc);
        }
    }

    /**
     * Builds one element named after the table, with the row's pk as an attribute and one child
     * element per column. A collection column becomes a wrapper holding one element per join-table
     * row, each carrying the referenced pk. A reference column becomes an element with a pk
     * attribute. Any other non-pk column becomes a text element. Example: a person row with pk 7
     * whose composed address column holds 3 gives <person pk="7"><address
     * pk="3">…</address></person>, where the inner content is taken from the top-level <address
     * pk="3"> exported earlier.
     */
    protected Element exportElement(Document doc, Element rootElement, Cursor cursor, Table table, SQLiteDatabase db) throws ExportException {
        Long pk = cursor.getLong(cursor.getColumnIndex("pk"));
        Element element = doc.createElement(table.getName());
        element.setAttribute("pk", pk.toString());
        for (Column column : table.getColumns()) {
            if (column.isCollection()) {
                try {
                    List<String> columns = SQLiteQueryCreator.getCollectionColumns(table, column);
                    // The join table is filtered on its first column, the owner's pk; the second
                    // column holds the pk of each referenced model.
                    Cursor result = db.rawQuery("SELECT * FROM " + SQLiteQueryCreator.getCollectionTableName(table, column) + " WHERE " + columns.get(0) + "=?", new String[]{pk.toString()});
                    if (result != null) {
                        Element collection = doc.createElement(column.getName());
                        while (result.moveToNext()) {
                            Element subelement = doc.createElement(column.getReferenceTable());
                            Long modelPk = result.getLong(result.getColumnIndex(columns.get(1)));
                            subelement.setAttribute("pk", modelPk.toString());
                            if (column.isComposition()) {
                                // For a composition, the earlier top-level element of the
                                // referenced model is emptied into this subelement and removed
                                // from the root.
                                addChild(rootElement, column, subelement, modelPk.toString());
                            }
                            collection.appendChild(subelement);
                        }
                        element.appendChild(collection);
                        result.close();
                    }
                } catch (SQLiteException ignore) {
                    // collection table can't be queried; skip the column
                }
            } else if (!column.isPk()) {
                // The column is read from the current cursor row and converted to text; a null
                // result produces no element, so the column is absent from the output.
                final String value = value2StringConverter.convertTo(cursor2ValueConverter.convert(column, cursor));
                if (value != null) {
                    final Element local = doc.createElement(column.getName());
                    if (column.isReference()) {
                        local.setAttribute("pk", value);
                        if (column.isComposition()) {
                            addChild(rootElement, column, local, value);
                        }
                    } else {
                        local.appendChild(doc.createTextNode(value));
                    }
                    element.appendChild(local);
                }
            }
        }
        return element;
    }

    /**
     * Looks up the top-level element of the referenced table whose pk equals value, detaches it
     * from the root and moves all its child nodes into local. Its attributes are not copied; local
     * already carries the pk. If no such element exists, local keeps only its pk attribute.
     */
    private void addChild(Element rootElement, Column column, Element local, String value) {
        Element child = findElementById(rootElement, column, value, local);
        if (child != null) {
            rootElement.removeChild(child);
            // appending moves each node out of the child, so always take the first one
            Node grandChild;
            while ((grandChild = child.getFirstChild()) != null) {
                local.appendChild(grandChild);
            }
        }
    }

    /**
     * Returns the first direct child of the root that is named after the referenced table and
     * whose pk attribute equals value as a string. Elements with an empty or missing pk never
     * match, and the result is null when nothing matches.
     */
    private Element findElementById(Element rootElement, Column column, String value, Element item) {
        Element result;
        List<Node> childNodes = XmlUtils.getDirectChildrenByName(rootElement, column.getReferenceTable());
        for (Node node : childNodes) {
            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            result = (Element) node;
            String pk = result.getAttribute("pk");
            if (!TextUtils.isEmpty(pk) && pk.equals(value)) {
                return result;
            }
        }
        return null;
    }

    /**
     * The six setters below inject the collaborators that export and exportElement use.
     */
    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    public void setQueryCreator(QueryCreator queryCreator) {
        this.queryCreator = queryCreator;
    }

    public void setDatabaseConnection(SQLiteConnection databaseConnection) {
        this.databaseConnection = databaseConnection;
    }

    public void setCursor2ValueConverter(Cursor2ValueConverter cursor2ValueConverter) {
        this.cursor2ValueConverter = cursor2ValueConverter;
    }

    public void setValue2StringConverter(Value2StringConverter value2StringConverter) {
        this.value2StringConverter = value2StringConverter;
    }

    public void setConfiguration(DatabaseConfiguration configuration) {
        this.configuration = configuration;
    }

}
