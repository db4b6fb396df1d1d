/*
 * Resolves storage types for SQLite by looking the Java type up in Config.SQLITE_TYPE_MAP and
 * recording the mapped SQLite type on the column.
 */
package pl.torvitec.database.schema.impl;

import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.utils.Config;

public class SQLiteTableResolver extends TableResolver {

    public SQLiteTableResolver() {
        super();
    }

    @Override
    protected boolean resolveType(final Class<?> t, final Column column) {
        // A type missing from the map returns false and leaves the column unchanged, so
        // TableResolver tries a converter or a reference instead.
        final Config.SQLiteType columnType = Config.SQLITE_TYPE_MAP.get(t);
        boolean resolved;
        if (columnType != null) {
            column.setSqliteType(columnType);
            resolved = true;
        } else {
            resolved = false;
        }
        return resolved;
    }
}
