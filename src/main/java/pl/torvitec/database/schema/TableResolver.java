/*
 * Builds Table descriptions from model classes by reflection, caches each one in the table cache
 * that Config keeps for the configuration, and records dependency edges between models. getTable
 * sets the table name, cacheable flag and columns. getColumns walks the fields of the class and
 * its Model superclasses, and collectData turns each field into a Column in one of three ways:
 * through a converter, as a type the subclass's resolveType accepts, or as a foreign-key reference
 * to another model. setReference calls getTable for the referenced class, so resolving one model
 * also resolves every model it points to. resolveTables reads its models from the configuration,
 * so setConfiguration must be called first.
 */
package pl.torvitec.database.schema;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.torvitec.database.annotations.AutoIncrement;
import pl.torvitec.database.annotations.Cacheable;
import pl.torvitec.database.annotations.Composition;
import pl.torvitec.database.annotations.Convert;
import pl.torvitec.database.annotations.Default;
import pl.torvitec.database.annotations.Hidden;
import pl.torvitec.database.annotations.Name;
import pl.torvitec.database.annotations.NotNull;
import pl.torvitec.database.annotations.NotSync;
import pl.torvitec.database.annotations.Unique;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.utils.Config;

public abstract class TableResolver {

    /**
     * Trailing class-name text that getName strips, matched in any case; for example,
     * com.app.UserModel becomes User.
     */
    private static final String SUFFIX = "MODEL";
    /**
     * Passed to every Config call, so the table cache, hierarchy root and dependency graph are all
     * chosen by this value.
     */
    private DatabaseConfiguration configuration;

    /**
     * Resolves by the runtime class, so a subclass instance gets the subclass's table; a null
     * model throws NullPointerException.
     */
    public Table getTable(Object model) throws InvalidConfigurationException {
        return getTable(model.getClass());
    }

    /**
     * Returns the cached table, or builds one on a miss. On a miss, the class's dependency node is
     * first attached under the hierarchy root; then name, cacheable flag and columns are set, and
     * only then is the table cached. Any references met while building the columns therefore call
     * getTable before this class is in the cache.
     */
    public Table getTable(Class mClass) throws InvalidConfigurationException {
        Table existingTable = Config.getTableCache(configuration).get(mClass);
        if (existingTable == null) {
            Config.getHierarchyRoot(configuration).getChildren().add(Config.getDependency(configuration, mClass));
            Table table = new Table();
            table.setModel(mClass);
            table.setName(getName(mClass));
            if (mClass.isAnnotationPresent(Cacheable.class)) {
                table.setCacheable(true);
            } else {
                table.setCacheable(false);
            }
            // getColumns may call getTable for referenced models through setReference, and it may
            // return null when no field qualifies.
            table.setColumns(getColumns(table, mClass));
            Config.getTableCache(configuration).put(mClass, table);
            existingTable = table;
        }
        return existingTable;
    }

    /**
     * Resolves every model of the configuration, so the dependency graph that Config.getAllChildren
     * reads from the hierarchy root holds all of them. A configuration without models resolves none.
     */
    public void resolveTables() throws InvalidConfigurationException {
        if (configuration.getModels() != null) {
            for (Class<? extends Model> model : configuration.getModels()) {
                getTable(model);
            }
        }
    }

    /**
     * A non-empty Name annotation wins; an empty one counts as absent. Otherwise the simple class
     * name is used, minus a trailing Model suffix in any case. For example, org.x.OrderModel gives
     * Order, while org.x.Model leaves an empty string and throws InvalidConfigurationException.
     */
    private String getName(Class<?> mClass) throws InvalidConfigurationException {
        String name;
        if (mClass.isAnnotationPresent(Name.class) && mClass.getAnnotation(Name.class).value().length() > 0) {
            Name nameAnnotation = mClass.getAnnotation(Name.class);
            name = nameAnnotation.value();
            if (name.length() > 0) {
                return name;
            }
        } else {
            name = mClass.getName();
            // For a class in the default package lastIndexOf returns -1, so begin + 1 keeps the
            // whole name.
            int begin = name.lastIndexOf(".");
            int end = name.length();
            if (name.toUpperCase().endsWith(SUFFIX)) {
                end = name.toUpperCase().lastIndexOf(SUFFIX);
            }
            name = name.substring(begin + 1, end);
            if (name.length() > 0) {
                return name;
            }
        }
        throw new InvalidConfigurationException("Class name is too short");
    }

    /**
     * Adds one column for each field that collectData accepts, in getFields order: the subclass
     * first, then its superclasses. A column named pk, whether from the field name or a Name
     * annotation, becomes the primary key, with not-null, unique and auto-increment forced on.
     * Returns null rather than an empty list when no field qualifies.
     */
    private List<Column> getColumns(Table table, Class<?> mClass) throws InvalidConfigurationException {
        List<Field> allFields = getFields(mClass);
        List<Column> columns = new ArrayList<Column>();
        for (Field field : allFields) {
            Column column = new Column();
            if (collectData(table, column, field)) {
                if (column.getName().equals("pk")) {
                    column.setPk(true);
                    column.setNotNull(true);
                    column.setUnique(true);
                    column.setAutoInclement(true);
                }
                columns.add(column);
            }
        }
        if (columns.isEmpty()) {
            columns = null;
        }
        return columns;
    }

    /**
     * Returns false for static fields and for Hidden fields, leaving the column empty. Otherwise
     * it takes the name, flags and default from annotations and then settles the type in this
     * order. First an explicit Convert converter is used. Next, a type that resolveType accepts
     * directly returns at once. Then comes a Config.CONVERTERS entry for the exact type, else the
     * first entry for a supertype. Last, List and Model fields become references; anything else
     * throws InvalidConfigurationException.
     */
    private boolean collectData(Table table, Column column, Field field) throws InvalidConfigurationException {
        boolean collected;
        if (Modifier.isStatic(field.getModifiers())) {
            collected = false;
        } else if (field.isAnnotationPresent(Hidden.class)) {
            collected = false;
        } else {
            column.setName(field.getName());
            column.setModelField(field);
            if (field.isAnnotationPresent(Name.class)) {
                Name name = field.getAnnotation(Name.class);
                String value = name.value();
                if (value.length() > 0) {
                    column.setName(value);
                }
            }
            if (field.isAnnotationPresent(Unique.class)) {
                column.setUnique(true);
            }
            if (field.isAnnotationPresent(NotNull.class)) {
                column.setNotNull(true);
            }
            if (field.isAnnotationPresent(AutoIncrement.class)) {
                column.setAutoInclement(true);
            }
            if (field.isAnnotationPresent(Default.class)) {
                Default defaultAnnotation = field.getAnnotation(Default.class);
                String value = defaultAnnotation.value();
                if (value.length() > 0) {
                    column.setDefaultValue(value);
                }
            }
            if (field.isAnnotationPresent(NotSync.class)) {
                column.setSyncable(false);
            } else {
                column.setSyncable(true);
            }
            Class fieldType = null;
            if (field.isAnnotationPresent(Convert.class)) {
                Convert convertAnnotation = field.getAnnotation(Convert.class);
                Class<? extends Converter> modelConverter = convertAnnotation.value();
                // A value of Converter.class itself is ignored, so fieldType stays null and the
                // type is found from the declared field type below.
                if (modelConverter != Converter.class && Converter.class.isAssignableFrom(modelConverter)) {
                    fieldType = setConverter(column, field, modelConverter);
                }
            }
            if (fieldType == null) {
                fieldType = field.getType();
                // A type the subclass can store directly needs no converter or reference, so the
                // column is complete here.
                if (resolveType(fieldType, column)) {
                    return true;
                }
                if (!Config.CONVERTERS.containsKey(fieldType)) {
                    // Uses the first registered key that is a supertype of the field type, so the
                    // map's iteration order decides between several matches; if none matches,
                    // fieldType stays the declared type.
                    for (Map.Entry<Class, Class<? extends Converter>> entry : Config.CONVERTERS.entrySet()) {
                        if (entry.getKey().isAssignableFrom(fieldType)) {
                            Class<? extends Converter> modelConverter = entry.getValue();
                            fieldType = setConverter(column, field, modelConverter);
                            break;
                        }
                    }
                } else {
                    Class<? extends Converter> modelConverter = Config.CONVERTERS.get(fieldType);
                    fieldType = setConverter(column, field, modelConverter);
                }
            }
            // The type left by the converter step must still be storable; if it is not, the field
            // is treated as a reference.
            if (!resolveType(fieldType, column)) {
                if (List.class.isAssignableFrom(field.getType())) {
                    // Requires the List field to be declared with a plain class argument:
                    // List<Order> gives Order, while a raw List or a wildcard argument makes one
                    // of these casts throw ClassCastException.
                    ParameterizedType collectionType = (ParameterizedType) field.getGenericType();
                    Class referenceClass = (Class) collectionType.getActualTypeArguments()[0];
                    setReference(table, column, referenceClass);
                    column.setCollection(true);
                } else {
                    if (!Model.class.isAssignableFrom(fieldType)) {
                        throw new InvalidConfigurationException("Type " + fieldType.getName() + " can not be resolved. Check if referenced object extends AbstractModel or if it has custom converter.");
                    }

                    Class referenceClass = field.getType();
                    setReference(table, column, referenceClass);
                    column.setCollection(false);
                }

                // Composition is read only for reference columns; on any other field it has no
                // effect.
                if (field.isAnnotationPresent(Composition.class)) {
                    column.setComposition(true);
                }
            }
            collected = true;
        }
        return collected;
    }

    /**
     * Records the converter and its output type on the column and returns that type so that
     * collectData can resolve it. The media flag depends on the field's declared type, not on the
     * converted one. The result is null when getConvertedType cannot read the type from the
     * converter's generics.
     */
    protected Class setConverter(final Column column, final Field field, final Class<? extends Converter> modelConverter) {
        column.setConverter(modelConverter);
        Class fieldType = getConvertedType(modelConverter);
        column.setOutputType(fieldType);
        if (Config.MEDIA_TYPES.contains(field.getType())) {
            column.setMedia(true);
        }
        return fieldType;
    }

    protected void setReference(final Table table, final Column column, final Class referenceClass) throws InvalidConfigurationException {
        // Rejects the reference if the referenced class already depends on this model or is this
        // model itself. The new dependency is recorded before the referenced table is built.
        Set<Class<? extends Model>> dependencies = Config.getAllDependencies(configuration, referenceClass);
        if (dependencies.contains(table.getModel()) || referenceClass.equals(table.getModel())) {
            throw new InvalidConfigurationException("Cross referencing between " + table.getModel() + " and " + referenceClass);
        }
        Config.addDependency(configuration, referenceClass, table.getModel());
        // Builds or fetches the referenced table, which may in turn follow its own references, so
        // tables are built depth first.
        Table referenceTable = getTable(referenceClass);
        column.setReferenceTable(referenceTable.getName());
        column.setReferenceClass(referenceTable.getModel());
        // The foreign-key column is stored as an Integer, so every subclass must accept Integer in
        // resolveType or references fail.
        if (!resolveType(Integer.class, column)) {
            throw new InvalidConfigurationException("Type for Integer not found");
        }
        column.setForeignKey(true);
    }

    /**
     * Climbs from the converter class through its superclasses toward Object. At each level it
     * checks the generic interfaces and the generic superclass for a parameterized type whose raw
     * type is a Converter. A byte-array argument gives byte[].class, a plain class is returned as
     * it is, and a type variable, a wildcard or no match at all gives null.
     */
    protected Class getConvertedType(final Class<?> modelConverter) {
        Type fieldConvertedType = null;
        Class<?> converterClass = modelConverter;
        while (fieldConvertedType == null && !converterClass.equals(Object.class)) {
            List<Type> generics = new ArrayList<Type>();
            generics.addAll(Arrays.asList(converterClass.getGenericInterfaces()));
            // getGenericSuperclass can return null; the null entry fails the instanceof check
            // below and is skipped.
            generics.addAll(Arrays.asList(converterClass.getGenericSuperclass()));
            for (final Type genericInterface : generics) {
                if (!(genericInterface instanceof ParameterizedType)) {
                    continue;
                }
                if (Converter.class.isAssignableFrom((Class<?>) ((ParameterizedType) genericInterface).getRawType())) {
                    Type[] genericTypes = ((ParameterizedType) genericInterface).getActualTypeArguments();
                    // The last type argument is taken as the stored type; for example, a class
                    // implementing Converter<Date, Long> yields Long.
                    fieldConvertedType = genericTypes[genericTypes.length - 1];
                    break;
                }
            }
            if (fieldConvertedType == null) {
                converterClass = converterClass.getSuperclass();
            }
        }
        if (fieldConvertedType != null) {
            if (GenericArrayType.class.isAssignableFrom(fieldConvertedType.getClass())) {
                if (((GenericArrayType) fieldConvertedType).getGenericComponentType().equals(byte.class)) {
                    return byte[].class;
                }
            } else if (Class.class.isAssignableFrom(fieldConvertedType.getClass())) {
                return (Class) fieldConvertedType;
            }
        }
        return null;
    }

    public void setConfiguration(DatabaseConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Collects declared fields of every visibility, static ones included, from the class and from
     * each superclass while it is still assignable to Model, subclass first. A class that is not a
     * Model gives an empty list.
     */
    public static List<Field> getFields(Class<?> mClass) {
        List<Field> fields = new LinkedList<Field>();
        Class<?> modelClass = mClass;
        while (Model.class.isAssignableFrom(modelClass)) {
            for (Field field : modelClass.getDeclaredFields()) {
                fields.add(field);
            }
            modelClass = modelClass.getSuperclass();
        }
        return fields;
    }

    /**
     * Finds a declared field of any visibility by name, climbing superclasses until Object, and
     * returns the nearest declaration, or null if no class declares it.
     */
    public static Field findField(final String name, final Class<?> mClass) {
        Field declaredField = null;
        Class<?> currentClass = mClass;
        while (!Object.class.equals(currentClass)) {
            try {
                declaredField = currentClass.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return declaredField;
    }

    /**
     * Returns true when t can be stored directly, and may record the storage type on the column;
     * collectData, the converter path and setReference's Integer check all depend on it.
     */
    protected abstract boolean resolveType(final Class<?> t, final Column column);
}
