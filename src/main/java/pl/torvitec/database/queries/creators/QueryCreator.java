/*
 * Declares the statement builders a database backend supplies for a schema Table. Create
 * statements come back as a list because one table can need several. It also covers link-table
 * creation for collection columns, adding a single column, and selects by key, over all or chosen
 * columns, and through a collection link table. Insert and remove statement lists are built for a
 * Model.
 */
package pl.torvitec.database.queries.creators;

import java.util.List;

import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;

public interface QueryCreator {
    List<String> getCreateStatement(Table table) throws InvalidConfigurationException;

    String getCollectionTableCreateStatement(Table ownerTable, Column ownerColumn);

    String getInsertColumnStatement(Table table, Column column) throws InvalidConfigurationException;

    String getSingleSelectStatement(Table table) throws InvalidConfigurationException;

    String getSelectStatement(Table table) throws InvalidConfigurationException;

    String getCollectionSelectStatement(Table ownerTable, Column column) throws InvalidConfigurationException;

    String getReversedCollectionSelectStatement(Table ownerTable, Column column);

    String getSelectStatement(Table table, String[] columns) throws InvalidConfigurationException;

    List<String> getInsertStatement(Table table, final Model model) throws InvalidConfigurationException;

    List<String> getRemoveStatement(Table table, final Model model) throws InvalidConfigurationException;
}
