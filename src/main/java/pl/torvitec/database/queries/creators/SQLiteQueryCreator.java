/*
 * Builds SQLite statement strings from Table and Column schema objects. getCreateStatement emits
 * CREATE TABLE IF NOT EXISTS statements for every dependency model before the table itself. Each
 * model's statements are generated once and then served from a cache held in the configuration.
 * Collection columns become separate link tables named owner_column, with two INTEGER key columns.
 * Every select builder filters out rows whose modelStatus equals Model.STATUS_REMOVED, and the
 * configuration and table resolver must be injected through the setters before create statements
 * are requested.
 */
package pl.torvitec.database.queries.creators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.utils.Config;

/**
 * Generator zapytań.
 */

public class SQLiteQueryCreator implements QueryCreator {

    /**
     * Appended after a pk column's type; ON CONFLICT REPLACE makes an insert with an existing key
     * replace the old row instead of failing.
     */
    private static final String PK = " PRIMARY KEY ON CONFLICT REPLACE ";
    private static final String AUTO_INCREMENT = " AUTOINCREMENT ";
    private static final String UNIQUE = " UNIQUE ";
    private static final String NOT_NULL = " NOT NULL ";
    private static final String DEFAULT = " DEFAULT ";
    private static final String REFERENCES = " REFERENCES ";
    /**
     * Plain reference columns use SET NULL, so deleting the referenced row clears the column; link
     * table columns use the CASCADE variant, so a link row is deleted along with either end.
     */
    private static final String REFERENCE_CONDITION = " ON DELETE SET NULL ";
    private static final String REFERENCE_CONDITION_REMOVE = " ON DELETE CASCADE ";
    /**
     * Both fields are set only through setters and are dereferenced without checks in
     * getCreateStatement and createStatement.
     */
    private DatabaseConfiguration configuration;
    private TableResolver tableResolver;

    /**
     * Dependency statements are added first, so referenced tables exist before a REFERENCES clause
     * naming them is run in list order; the table's own statements come last.
     */
    @Override
    public List<String> getCreateStatement(Table table) throws InvalidConfigurationException {
        List<String> queries = new LinkedList<>();
        Set<Class<? extends Model>> dependencies = Config.getAllDependencies(configuration, table.getModel());
        for (Class<? extends Model> mClass : dependencies) {
            queries.addAll(createStatement(tableResolver.getTable(mClass)));
        }
        queries.addAll(createStatement(table));
        return queries;
    }

    /**
     * Results are cached per model class in the configuration's create query cache, so later calls
     * return the same list without rebuilding it. Column changes made after the first call do not
     * reach that list. Each collection column adds one link table statement after the main CREATE
     * TABLE.
     */
    protected List<String> createStatement(Table table) throws InvalidConfigurationException {
        List<String> queries;
        if (Config.getCreateQueryCache(configuration).containsKey(table.getModel())) {
            queries = Config.getCreateQueryCache(configuration).get(table.getModel());
        } else {
            StringBuilder queryBuilder = new StringBuilder(" CREATE TABLE IF NOT EXISTS ");
            queryBuilder.append(table.getName()).append(" ( ");
            List<Column> columns = table.getColumns();
            // Plain columns are written into the builder, while collection columns come back
            // untouched to be turned into link tables below.
            List<Column> collections = addColumnsDeclaration(queryBuilder, columns);
            queryBuilder.append(" ); ");

            queries = new ArrayList<>();
            queries.add(queryBuilder.toString());
            for (Column column : collections) {
                queries.add(getCollectionTableCreateStatement(table, column));
            }
            Config.getCreateQueryCache(configuration).put(table.getModel(), queries);
        }
        return queries;
    }

    /**
     * Example: owner table orders with column items referencing product gives orders_items (
     * orders_pk INTEGER REFERENCES orders ( pk ) ON DELETE CASCADE , product_pk INTEGER REFERENCES
     * product ( pk ) ON DELETE CASCADE , PRIMARY KEY ( orders_pk , product_pk ) ON CONFLICT
     * REPLACE ). The composite key makes a repeated pair replace its existing link row.
     */
    @Override
    public String getCollectionTableCreateStatement(Table ownerTable, Column ownerColumn) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" CREATE TABLE IF NOT EXISTS ");
        queryBuilder.append(getCollectionTableName(ownerTable, ownerColumn));
        queryBuilder.append(" ( ");
        List<String> columns = getCollectionColumns(ownerTable, ownerColumn);
        // tworzenie domyślnego dla owner
        queryBuilder.append(columns.get(0));
        queryBuilder.append(" ");
        queryBuilder.append(Config.SQLiteType.INTEGER.getName());
        queryBuilder.append(" ");
        queryBuilder.append(REFERENCES);
        queryBuilder.append(ownerTable.getName());
        queryBuilder.append(" ( ").append("pk").append(" ) ");
        queryBuilder.append(REFERENCE_CONDITION_REMOVE);
        queryBuilder.append(" , ");
        // tworzenie domyślnego dla referencji
        queryBuilder.append(columns.get(1));
        queryBuilder.append(" ");
        queryBuilder.append(Config.SQLiteType.INTEGER.getName());
        queryBuilder.append(" ");
        queryBuilder.append(REFERENCES);
        queryBuilder.append(ownerColumn.getReferenceTable());
        queryBuilder.append(" ( ").append("pk").append(" ) ");
        queryBuilder.append(REFERENCE_CONDITION_REMOVE);
        queryBuilder.append(" , ");
        // i PK na to samo
        queryBuilder.append(" PRIMARY KEY ( ");
        queryBuilder.append(columns.get(0));
        queryBuilder.append(" , ");
        queryBuilder.append(columns.get(1));
        queryBuilder.append(" ) ");
        queryBuilder.append(" ON CONFLICT REPLACE ");
        queryBuilder.append(" ); ");


        return queryBuilder.toString();
    }


    /**
     * Appends name, type and constraint keywords for each non-collection column, each followed by
     * " , ", and collects collection columns for the caller. A plain column with no SQLite type
     * throws InvalidConfigurationException, leaving a partly written builder.
     */
    protected List<Column> addColumnsDeclaration(StringBuilder queryBuilder, List<Column> columns) throws
            InvalidConfigurationException {
        List<Column> collections = new LinkedList<>();
        for (Column column : columns) {
            if (!column.isCollection()) {
                queryBuilder.append(column.getName());
                if (column.getSqliteType() == null) {
                    throw new InvalidConfigurationException("Illegal access to SQLite database for cloud only database");
                }
                queryBuilder.append(column.getSqliteType().getName());
                if (column.isPk()) {
                    queryBuilder.append(PK);
                }
                if (column.isAutoInclement()) {
                    queryBuilder.append(AUTO_INCREMENT);
                }
                if (column.isUnique()) {
                    queryBuilder.append(UNIQUE);
                }
                if (column.isNotNull()) {
                    queryBuilder.append(NOT_NULL);
                }
                if (column.getDefaultValue() != null) {
                    queryBuilder.append(DEFAULT);
                    queryBuilder.append(column.getDefaultValue());
                }
                if (column.isReference()) {
                    queryBuilder.append(REFERENCES);
                    queryBuilder.append(column.getReferenceTable());
                    queryBuilder.append(" ( ").append("pk").append(" ) ");
                    queryBuilder.append(REFERENCE_CONDITION);
                }
                queryBuilder.append(" , ");
            } else {
                collections.add(column);
            }
        }
        // Cuts the separator after the last declared column. Example: columns a and b give "a… ,
        // b… , ", and cutting at the last " , " leaves "a… , b…". When no plain column was
        // appended, no separator is found and nothing is cut.
        int trim = queryBuilder.lastIndexOf(" , ");
        if (trim > 0) {
            queryBuilder.delete(trim, queryBuilder.length());
        }
        return collections;
    }

    /**
     * Fetches one row by the pk bound to the single ? placeholder, skipping rows whose modelStatus
     * is the removed status.
     */
    @Override
    public String getSingleSelectStatement(Table table) {
        return "SELECT * FROM " + table.getName() + " WHERE " + "pk" + " = ?" +
               " AND " + "modelStatus" + "!='" + Model.STATUS_REMOVED + "'" +
               " LIMIT 1";
    }

    @Override
    public String getSelectStatement(Table table) {
        return "SELECT * FROM " + table.getName() + " WHERE " + "modelStatus" + "!='" + Model.STATUS_REMOVED + "'";
    }

    /**
     * Returns the referenced rows linked to one owner. The link table is joined to the referenced
     * table on its second key column, and ? takes the owner's pk.
     */
    @Override
    public String getCollectionSelectStatement(Table ownerTable, Column column) {

        String refTable = getCollectionTableName(ownerTable, column);
        List<String> refColumns = getCollectionColumns(ownerTable, column);

        return "SELECT " + column.getReferenceTable() + ".* FROM " + refTable +
               " LEFT JOIN " + column.getReferenceTable() + " ON " + refColumns.get(1) + " = " + "pk" +
               " WHERE " + refColumns.get(0) + " = ?" +
               " AND " + "modelStatus" + "!='" + Model.STATUS_REMOVED + "'";
    }


    /**
     * Mirror of getCollectionSelectStatement: it joins back to the owner table on the first key
     * column and binds ? to a referenced row's pk, yielding the owners that link to it.
     */
    @Override
    public String getReversedCollectionSelectStatement(Table ownerTable, Column column) {
        String refTable = getCollectionTableName(ownerTable, column);
        List<String> refColumns = getCollectionColumns(ownerTable, column);

        return "SELECT " + ownerTable.getName() + ".* FROM " + refTable +
               " LEFT JOIN " + ownerTable.getName() + " ON " + refColumns.get(0) + " = " + "pk" +
               " WHERE " + refColumns.get(1) + " = ?" +
               " AND " + "modelStatus" + "!='" + Model.STATUS_REMOVED + "'";
    }


    /**
     * Reuses addColumnsDeclaration for one column, so the ADD clause carries the same type and
     * constraint keywords as CREATE TABLE; the returned collection list is ignored.
     */
    @Override
    public String getInsertColumnStatement(Table table, Column column) throws InvalidConfigurationException {
        StringBuilder queryBuilder = new StringBuilder("ALTER TABLE ");
        queryBuilder.append(table.getName()).append(" ADD ");
        addColumnsDeclaration(queryBuilder, Collections.singletonList(column));
        queryBuilder.append(" ;");
        return queryBuilder.toString();
    }

    /**
     * A null array falls back to selecting every column; otherwise the names are joined as given
     * and the trailing separator is cut as in addColumnsDeclaration.
     */
    @Override
    public String getSelectStatement(Table table, String[] columns) throws InvalidConfigurationException {
        if (columns == null) {
            return getSelectStatement(table);
        }
        StringBuilder queryBuilder = new StringBuilder("SELECT ");
        for (String column : columns) {
            queryBuilder.append(column);
            queryBuilder.append(" , ");
        }

        int trim = queryBuilder.lastIndexOf(" , ");
        if (trim > 0) {
            queryBuilder.delete(trim, queryBuilder.length());
        }
        queryBuilder.append(" FROM ");
        queryBuilder.append(table.getName());
        queryBuilder.append(" WHERE ");
        queryBuilder.append("modelStatus");
        queryBuilder.append("!='");
        queryBuilder.append(Model.STATUS_REMOVED);
        queryBuilder.append("'");

        return queryBuilder.toString();
    }

    @Override
    public List<String> getInsertStatement(Table table, final Model model) {
        return null;
    }

    @Override
    public List<String> getRemoveStatement(Table table, final Model model) {
        return null;
    }

    public void setConfiguration(DatabaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    /**
     * Owner table name, underscore, collection column name: orders and items give orders_items.
     */
    public static String getCollectionTableName(Table ownerTable, Column ownerColumn) throws InvalidConfigurationException {
        return ownerTable.getName() + "_" + ownerColumn.getName();
    }

    /**
     * Always exactly two entries in fixed order: index 0 is the owner key column and index 1 the
     * referenced key column. The link table builder and both collection selects read them by these
     * indexes.
     */
    public static List<String> getCollectionColumns(Table ownerTable, Column ownerColumn) throws InvalidConfigurationException {
        List<String> columns = new ArrayList<>(2);
        columns.add(ownerTable.getName() + "_" + "pk");
        columns.add(ownerColumn.getReferenceTable() + "_" + "pk");
        return columns;
    }


}
