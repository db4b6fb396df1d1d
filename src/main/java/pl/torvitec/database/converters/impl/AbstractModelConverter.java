/*
 * Maps a Model to and from a target representation T by walking the columns of the model's table,
 * taken from the table cache for this configuration. For each simple column that has a model
 * field, the value is copied by reflection, and it passes through the column's custom converter
 * when there is one. Subclasses only create the target object and read or write one column on it.
 * Custom converters are built per column by getConverter. The arguments map is handed to every
 * advanced converter, so a flag such as CLOUD_MODEL reaches converters like BitmapConverter.
 */
package pl.torvitec.database.converters.impl;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.AdvancedConverter;
import pl.torvitec.database.converters.ContextConverter;
import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.utils.Config;

public abstract class AbstractModelConverter<T> extends ContextConverter<Model, T> implements AdvancedConverter<Model, T> {

    /**
     * Key in the arguments map that BitmapConverter reads, where only Boolean.TRUE selects the
     * cloud form.
     */
    public static final String CLOUD_MODEL = "cloudModel";

    protected AbstractModelConverter(Context context, DatabaseConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    public T convertTo(Model source) throws ConversionException {
        // The model's runtime class picks the table, and a new empty map is passed, so CLOUD_MODEL
        // is never set on this path.
        return convertTo(source.getClass(), source, new HashMap<String, Object>());
    }

    @Override
    public T convertTo(Class sourceClass, Model source, Map<String, Object> arguments) throws ConversionException {
        T target = createTarget();

        // The table is looked up by the sourceClass argument, so that class's columns decide which
        // fields of source are read.
        Table table = Config.getTableCache(getConfiguration()).get(sourceClass);
        for (Column column : table.getColumns()) {
            // Only simple columns that have a model field are copied; all other columns are left
            // unset on the target.
            if (column.isSimple()) {
                Field field = column.getModelField();
                if (field != null) {
                    try {
                        // Needed so that private model fields can be read.
                        field.setAccessible(true);
                        if (column.hasCustomConverter()) {
                            try {
                                // A new converter is built for each column on every call and is
                                // bound to this source model, table and column.
                                Converter converter = getConverter(source, table, column);
                                Object value = field.get(source);
                                Object result = null;
                                // An advanced converter gets the field's declared type and the
                                // caller's arguments; if it returns null, the plain
                                // convertTo(value) runs as a fallback, so a null from both puts
                                // null in the target.
                                if (converter instanceof AdvancedConverter) {
                                    result = ((AdvancedConverter) converter).convertTo(field.getType(), value, arguments);

                                }
                                if (result == null) {
                                    result = converter.convertTo(value);
                                }
                                setValue(target, column, result);
                            } catch (InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                                // Failures while building the converter become ConversionException
                                // here, but an IllegalAccessException from getConverter reaches
                                // the outer catch and is reported as a failure to read the field.
                                throw new ConversionException("Can't create instance of provided converter: "
                                        + column.getConverter().getName());
                            }
                        } else {
                            // Without a converter the raw field value, null included, goes
                            // straight to setValue.
                            setValue(target, column, field.get(source));
                        }
                    } catch (IllegalAccessException e) {
                        throw new ConversionException("Can't get value of " + field.getName() + " field");
                    }
                }
            }
        }
        return target;
    }

    @Override
    public Model convertFrom(Class mClass, T source, Map<String, Object> arguments) throws ConversionException {
        Model target;
        try {
            // mClass must have an accessible no-argument constructor and be a Model; otherwise a
            // ConversionException is thrown.
            target = (Model) mClass.newInstance();
        } catch (ClassCastException | InstantiationException | IllegalAccessException e) {
            throw new ConversionException("Can't create instance of " + mClass.getName());
        }

        Table table = Config.getTableCache(getConfiguration()).get(mClass);
        for (Column column : table.getColumns()) {
            if (column.isSimple()) {
                Field field = column.getModelField();
                if (field != null) {
                    try {
                        field.setAccessible(true);
                        if (column.hasCustomConverter()) {
                            try {
                                // The converter is bound to the target being filled, so it sees
                                // only the fields that earlier columns have already set.
                                Converter converter = getConverter(target, table, column);
                                Object value = getValue(column, source);
                                // A null value is skipped, so the field keeps whatever the
                                // no-argument constructor gave it.
                                if (value != null) {
                                    Object result = null;
                                    if (converter instanceof AdvancedConverter) {
                                        result = ((AdvancedConverter) converter).convertFrom(field.getType(), value, arguments);
                                    }
                                    if (result == null) {
                                        result = converter.convertFrom(value);
                                    }
                                    field.set(target, result);
                                }
                            } catch (InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                                // On this path, a failure to build the converter raises
                                // InvalidConfigurationException instead of the ConversionException
                                // used by convertTo.
                                throw new InvalidConfigurationException("Can't create instance of provided converter: " +
                                        column.getConverter().getName());
                            }
                        } else {
                            Object value = getValue(column, source);
                            if (value != null) {
                                // This reads the column a second time instead of reusing value, so
                                // getValue must return the same result on repeated calls.
                                field.set(target, getValue(column, source));
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new ConversionException("Can't set value of " + field.getName() + " field");
                    }
                }
            }
        }
        return target;
    }

    /**
     * Gets converter for simple field.
     *
     * @param model  model object
     * @param table  model table
     * @param column column object
     * @return field converter
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    protected Converter getConverter(Model model, Table table, Column column) throws InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Converter converter;
        // ContextConverter subclasses are tried with the five-, three- and two-argument
        // constructors in turn, and the first match wins; getConstructor finds only public
        // constructors, so a subclass must declare one publicly. If none matches, the last
        // NoSuchMethodException is passed up.
        if (ContextConverter.class.isAssignableFrom(column.getConverter())) {
            try {
                converter = column.getConverter().getConstructor(Context.class, DatabaseConfiguration.class,
                        Model.class, Table.class, Column.class).newInstance(
                        getContext(), getConfiguration(), model, table, column);
            } catch (NoSuchMethodException e) {
                try {
                    converter = column.getConverter().getConstructor(Context.class, DatabaseConfiguration.class,
                            Model.class)
                            .newInstance(getContext(), getConfiguration(), model);
                } catch (NoSuchMethodException e1) {
                    converter = column.getConverter().getConstructor(Context.class, DatabaseConfiguration.class)
                            .newInstance(getContext(), getConfiguration());
                }
            }
        } else {
            // Any other converter needs an accessible no-argument constructor.
            converter = column.getConverter().newInstance();
        }
        return converter;
    }

    /**
     * Use {@link #convertFrom(Class, Object, java.util.Map)} instead
     */
    @Deprecated
    @Override
    public Model convertFrom(T source) throws ConversionException {
        // Returns null for any input, because no model class is given here to instantiate.
        return null;
    }

    /**
     * Creates the target object filled in by convertTo() methods.
     *
     * @return object representing model
     */
    protected abstract T createTarget();

    /**
     * Gets value of object's field.
     *
     * @param column column object
     * @param source object representing model
     * @return field's value
     */
    protected abstract Object getValue(Column column, T source);

    /**
     * Sets value of object's field.
     *
     * @param target object representing model
     * @param column column object
     * @param value  field's value
     */
    protected abstract void setValue(T target, Column column, Object value);
}
