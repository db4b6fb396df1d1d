package pl.torvitec.database.converters;

import android.content.Context;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;

/**
 * If you need application context in your converter you can extend ContextConverter.
 * Extend subclasses of ContextConverter must offer one of the following constructors:
 * <b>(Context context, DatabaseConfiguration configuration)</b>
 * <b>(Context context, DatabaseConfiguration configuration, Model model)<b/>
 * <b>(Context context, DatabaseConfiguration configuration, Model model, Table table, Column column)</b>
 */
public abstract class ContextConverter<SOURCE, TARGET> implements Converter<SOURCE, TARGET> {

    /**
     * Fields that a shorter constructor does not take stay null, so getModel(), getTable() and
     * getColumn() can return null.
     */
    private Context context;
    private DatabaseConfiguration configuration;
    private Model model;
    private Table table;
    private Column column;


    /**
     * A subclass needs a public constructor with one of these signatures, because
     * AbstractModelConverter finds them with getConstructor, which sees only public ones.
     */
    protected ContextConverter(Context context, DatabaseConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    protected ContextConverter(Context context, DatabaseConfiguration configuration, Model model) {
        this.context = context;
        this.configuration = configuration;
        this.model = model;
    }

    protected ContextConverter(Context context, DatabaseConfiguration configuration, Model model, Table table, Column column) {
        this.context = context;
        this.configuration = configuration;
        this.model = model;
        this.table = table;
        this.column = column;
    }

    public Context getContext() {
        return context;
    }

    public DatabaseConfiguration getConfiguration() {
        return configuration;
    }

    public Model getModel() {
        return model;
    }

    public Table getTable() {
        return table;
    }

    public Column getColumn() {
        return column;
    }
}
