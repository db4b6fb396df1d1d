/*
 * Schema of one model's table: its name, model class, columns and a cacheable flag, with lookups
 * over the column list.
 */
package pl.torvitec.database.schema;

import java.util.List;

/**
 * Schemat tabeli bazy danych.
 */

@SuppressWarnings ({"unused", "WeakerAccess"})
public class Table {
    private String name;
    private List<Column> columns;
    private Class model;
    private boolean cacheable;
    // Computed lazily by getRealColumnCount and never reset, so columns set after the first call
    // are not counted.
    private Integer realColumnCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public Class getModel() {
        return model;
    }

    public void setModel(Class model) {
        this.model = model;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    // Counts only non-collection columns, the ones stored in the table itself, and returns null
    // while no column list is set. Example: three columns with one collection give 2.
    public Integer getRealColumnCount() {
        if (columns != null) {
            if (realColumnCount == null) {
                realColumnCount = 0;
                for (Column column : columns) {
                    if (!column.isCollection()) {
                        realColumnCount++;
                    }
                }
            }
            return realColumnCount;
        }
        return null;
    }

    // Matches the column name, while getColumnForField matches the Java field name. Both return
    // null when nothing matches, and a null name throws once the list has a column.
    public Column getColumn(String name) {
        if (columns != null) {
            for (Column column : columns) {
                if (name.equals(column.getName())) {
                    return column;
                }
            }
        }
        return null;
    }

    public Column getColumnForField(String name) {
        if (columns != null) {
            for (Column column : columns) {
                if (column.getModelField() != null && name.equals(column.getModelField().getName())) {
                    return column;
                }
            }
        }
        return null;
    }
}
