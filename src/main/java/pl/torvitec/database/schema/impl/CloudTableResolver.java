package pl.torvitec.database.schema.impl;

import java.util.Date;

import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.utils.Config;

/**
 * Accepts the types listed in PRIMITIVE_TYPE and Date (sent as text in database.date.format) and
 * leaves the column unchanged.
 */
public class CloudTableResolver extends TableResolver {

    @Override
    protected boolean resolveType(final Class<?> t, final Column column) {
        return Config.PRIMITIVE_TYPE.contains(t) || Date.class.equals(t);
    }
}
