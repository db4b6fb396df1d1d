package pl.torvitec.database.schema.impl;

import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.utils.Config;

/**
 * Accepts only types listed in PRIMITIVE_TYPE and leaves the column unchanged.
 */
public class CloudTableResolver extends TableResolver {

    @Override
    protected boolean resolveType(final Class<?> t, final Column column) {
        return Config.PRIMITIVE_TYPE.contains(t);
    }
}
