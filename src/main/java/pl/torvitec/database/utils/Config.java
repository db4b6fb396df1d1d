/*
 * Holds static state shared by every caller in the process: fixed lookup tables filled once in the
 * static block, and caches and a model dependency graph kept per database name. Each per-database
 * getter creates its entry on first use and returns the live map or set, so later changes are seen
 * by every caller using the same database name. The dependency graph is rooted at a node with a
 * null class. getDependency places a new class under that root, and addDependency moves a child
 * below its parent. getAllDependencies walks upward to collect ancestors, and getAllChildren walks
 * downward to collect descendants in an order where each class comes after its parents.
 */
package pl.torvitec.database.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.converters.impl.BitmapConverter;
import pl.torvitec.database.converters.impl.EnumConverter;
import pl.torvitec.database.models.BitmapModel;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Table;

/**
 * Cross plugin configuration class.
 */
public class Config {
    /**
     * Maps Java field types to SQLite column types: booleans are stored as INTEGER and Date as
     * DATETIME. The field is final, but the HashMap behind it can still be changed.
     */
    public static final Map<Class, SQLiteType> SQLITE_TYPE_MAP;
    /**
     * Maps a value type to the Converter class used for it. The static block registers two
     * entries, Enum and Bitmap.
     */
    public static final Map<Class, Class<? extends Converter>> CONVERTERS = new HashMap<>();
    /**
     * Types whose values are handled as media. The static block adds only Bitmap.
     */
    public static final Set<Class> MEDIA_TYPES = new HashSet<>();

    /**
     * Unlike SQLITE_TYPE_MAP, this set includes char and Character.
     */
    public static final Set<Class> PRIMITIVE_TYPE = new HashSet<>();
    /**
     * Model types that are defined in advance. The static block adds only BitmapModel.
     */
    public static final Set<Class<? extends Model>> DEFINED_TYPE = new HashSet<>();

    static {
        SQLITE_TYPE_MAP = new HashMap<>();
        SQLITE_TYPE_MAP.put(short.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(Short.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(byte.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(Byte.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(int.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(Integer.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(long.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(Long.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(float.class, SQLiteType.REAL);
        SQLITE_TYPE_MAP.put(Float.class, SQLiteType.REAL);
        SQLITE_TYPE_MAP.put(double.class, SQLiteType.REAL);
        SQLITE_TYPE_MAP.put(Double.class, SQLiteType.REAL);
        SQLITE_TYPE_MAP.put(boolean.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(Boolean.class, SQLiteType.INTEGER);
        SQLITE_TYPE_MAP.put(String.class, SQLiteType.TEXT);
        SQLITE_TYPE_MAP.put(byte[].class, SQLiteType.BLOB);
        SQLITE_TYPE_MAP.put(Date.class, SQLiteType.DATETIME);

        PRIMITIVE_TYPE.add(Boolean.class);
        PRIMITIVE_TYPE.add(boolean.class);
        PRIMITIVE_TYPE.add(Character.class);
        PRIMITIVE_TYPE.add(char.class);
        PRIMITIVE_TYPE.add(Byte.class);
        PRIMITIVE_TYPE.add(byte.class);
        PRIMITIVE_TYPE.add(Short.class);
        PRIMITIVE_TYPE.add(short.class);
        PRIMITIVE_TYPE.add(Integer.class);
        PRIMITIVE_TYPE.add(int.class);
        PRIMITIVE_TYPE.add(Long.class);
        PRIMITIVE_TYPE.add(long.class);
        PRIMITIVE_TYPE.add(Float.class);
        PRIMITIVE_TYPE.add(float.class);
        PRIMITIVE_TYPE.add(Double.class);
        PRIMITIVE_TYPE.add(double.class);
        PRIMITIVE_TYPE.add(String.class);

        DEFINED_TYPE.add(BitmapModel.class);

        CONVERTERS.put(Enum.class, EnumConverter.class);
        CONVERTERS.put(Bitmap.class, BitmapConverter.class);

        MEDIA_TYPES.add(Bitmap.class);
    }

    /**
     * Each name has a space on both sides, so it can be appended between a column name and what
     * follows without adding separators.
     */
    public enum SQLiteType {
        INTEGER(" INTEGER "),
        REAL(" REAL "),
        TEXT(" TEXT "),
        BLOB(" BLOB "),
        DATETIME(" DATETIME ");

        SQLiteType(String name) {
            this.name = name;
        }
        String name;

        public String getName() {
            return name;
        }
    }

    public enum CloudResponse {
        SUCCESS,
        USER_OR_PASSWORD_INCORRECT,
        USER_ALREADY_EXISTS,
        EMAIL_ALREADY_EXISTS,
        PASSWORD_NOT_SECURE,
        UNKNOWN_ERROR
    }

    /**
     * Throws instead of only being private, so an instance cannot be created even through
     * reflection.
     */
    private Config() {
        throw new UnsupportedOperationException("Constructor not supported");
    }

    /**
     * Returns a StringBuilder so callers can append further path parts, as BackupUtils does with
     * "backup". A separator is added only where the configured directory lacks one. For example,
     * "/storage/emulated/0" with "app" gives "/storage/emulated/0/app/", while "/app/" adds
     * nothing extra. Both "/" and "\\" count as separators.
     */
    public static StringBuilder getExternalStoragePath(Context context, DatabaseConfiguration configuration) {
        StringBuilder builder = new StringBuilder();
        builder.append(Environment.getExternalStorageDirectory().getPath());

        if (!configuration.getExternalStorageDir(context).startsWith("/") && !configuration.getExternalStorageDir(context).startsWith("\\")) {
            builder.append(File.separator);
        }

        builder.append(configuration.getExternalStorageDir(context));

        if (!configuration.getExternalStorageDir(context).endsWith("/") && !configuration.getExternalStorageDir(context).endsWith("\\")) {
            builder.append(File.separator);
        }

        return builder;
    }

    /**
     * Keyed by database name, so two configurations with the same name share one table cache.
     */
    private static Map<String, Map<Class, Table>> tableCache = new HashMap<>();

    /**
     * Each per-database map is a LinkedHashMap, so classes keep the order in which they were first
     * added.
     */
    private static Map<String, Map<Class, List<String>>> createQueryCache = new HashMap<>();

    /**
     * Returns table cache.
     *
     * @param configuration Database configuration
     *
     * @return Map of current database cache
     */
    public static Map<Class, Table> getTableCache(DatabaseConfiguration configuration) {
        // Creates and stores an empty map on first request, so the result is never null and
        // callers can fill it in place.
        Map<Class, Table> cache;
        if (tableCache.containsKey(configuration.getDatabaseName())) {
            cache = tableCache.get(configuration.getDatabaseName());
        } else {
            cache = new HashMap<>();
            tableCache.put(configuration.getDatabaseName(), cache);
        }

        return cache;
    }

    /**
     * Returns CREATE query cache.
     *
     * @param configuration Database configuration
     *
     * @return Map of current database cache
     */
    public static Map<Class, List<String>> getCreateQueryCache(DatabaseConfiguration configuration) {
        Map<Class, List<String>> cache;
        if (createQueryCache.containsKey(configuration.getDatabaseName())) {
            cache = createQueryCache.get(configuration.getDatabaseName());
        } else {
            // Keeps insertion order, unlike the HashMap used by getTableCache.
            cache = new LinkedHashMap<>();
            createQueryCache.put(configuration.getDatabaseName(), cache);
        }

        return cache;
    }

    /**
     * Returns Table with given name.
     *
     * @param configuration Database configuration
     * @param tableName Searched table name
     *
     * @return Table entry with matching name or null if none matched
     */
    public static Map.Entry<Class, Table> getTableByName(DatabaseConfiguration configuration, String tableName) {
        // Returns null without creating a cache, unlike getTableCache.
        if (!tableCache.containsKey(configuration.getDatabaseName())) {
            return null;
        }

        Map<Class, Table> cache = tableCache.get(configuration.getDatabaseName());
        // Linear scan of the cache. If two tables share a name, HashMap iteration order decides
        // which entry is returned.
        Iterator<Map.Entry<Class, Table>> iterator = cache.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Class, Table> next = iterator.next();
            if (next.getValue().getName().equals(tableName)) {
                return next;
            }
        }

        return null;
    }

    /**
     * hierarchyRoot holds one root node per database name. dependencies holds every node
     * registered through getDependency, which never includes the root.
     */
    private static Map<String, DependencyX> hierarchyRoot = new HashMap<>();
    private static Map<String, Set<DependencyX>> dependencies = new HashMap<>();

    /**
     * Returns dependencies hierarchy root
     *
     * @param configuration Database configuration
     *
     * @return Dependency hierarchy root.
     */
    public static DependencyX getHierarchyRoot(DatabaseConfiguration configuration) {
        DependencyX dependencyX;
        if (hierarchyRoot.containsKey(configuration.getDatabaseName())) {
            dependencyX = hierarchyRoot.get(configuration.getDatabaseName());
        } else {
            // The root has a null class and no parents. The empty-parents checks in
            // getAllDependencies and getAllChildren rely on this to tell the root apart.
            dependencyX = new DependencyX(null);
            hierarchyRoot.put(configuration.getDatabaseName(), dependencyX);
        }
        return dependencyX;
    }

    private static Set<DependencyX> getDependencies(DatabaseConfiguration configuration) {
        Set<DependencyX> dependencies;
        if (Config.dependencies.containsKey(configuration.getDatabaseName())) {
            dependencies = Config.dependencies.get(configuration.getDatabaseName());
        } else {
            dependencies = new HashSet<>();
            Config.dependencies.put(configuration.getDatabaseName(), dependencies);
        }
        return dependencies;
    }

    /**
     * Returns DependencyX for given class
     *
     * @param configuration Database configuration
     * @param mClass Searched dependency class
     *
     * @return Dependency entry or null if none found.
     */
    public static DependencyX findDependencyClass(DatabaseConfiguration configuration, Class<? extends Model> mClass) {
        // Compares by class equality across all registered nodes, so lookup time grows with the
        // number of model classes.
        Set<DependencyX> dependenciesSet = getDependencies(configuration);
        for (DependencyX dX : dependenciesSet) {
            if (dX.getXClass().equals(mClass)) {
                return dX;
            }
        }

        return null;
    }

    /**
     * Returns Dependency for given class
     *
     * @param configuration Database configuration
     * @param tClass Searched column class
     *
     * @return Dependency
     */
    public static DependencyX getDependency(DatabaseConfiguration configuration, Class<? extends Model> tClass) {
        // Registers an unseen class as a direct child of the root, so a class with no known parent
        // is treated as top level.
        DependencyX dependencyX = findDependencyClass(configuration, tClass);
        if (dependencyX != null)
            return dependencyX;

        DependencyX dependency = new DependencyX(tClass);
        getHierarchyRoot(configuration).getChildren().add(dependency);
        dependency.getParents().add(getHierarchyRoot(configuration));
        getDependencies(configuration).add(dependency);

        return dependency;
    }

    /**
     * Adds new dependency.
     *
     * @param configuration Database configuration
     * @param parent Dependency parent class
     * @param child Dependency child class
     */
    public static void addDependency(DatabaseConfiguration configuration, Class<? extends Model> parent, Class<? extends Model> child) {
        DependencyX dParent = getDependency(configuration, parent);
        DependencyX dChild = getDependency(configuration, child);

        // Detaching the child from the root keeps the root's children limited to classes that no
        // registered parent has claimed. Because both sides are sets, repeating the same pair
        // changes nothing.
        getHierarchyRoot(configuration).getChildren().remove(dChild);
        dChild.getParents().remove(getHierarchyRoot(configuration));

        dParent.getChildren().add(dChild);
        dChild.getParents().add(dParent);
    }

    /**
     * Returns all dependencies for the given class, including parent dependencies.
     *
     * @param configuration Database configuration
     * @param mClass Searched dependency class
     *
     * @return Set with all needed dependencies
     */
    public static Set<Class<? extends Model>> getAllDependencies(DatabaseConfiguration configuration, Class<? extends Model> mClass) {
        // Registers mClass as a side effect if it is unknown. Ancestors come before their
        // descendants. For A parent of B and B parent of C, the call for C recurses through B to
        // A, skips the root, and returns [A, B].
        DependencyX dependency = getDependency(configuration, mClass);

        Set<Class<? extends Model>> classes = new LinkedHashSet<>();
        for (DependencyX d : dependency.getParents()) {
            // Only the root has no parents, so this check keeps the root's null class out of the
            // result.
            if (!d.getParents().isEmpty()) {
                classes.addAll(getAllDependencies(configuration, d.getXClass()));
                classes.add(d.getXClass());
            }
        }
        return classes;
    }

    /**
     * Returns all dependencies for the given dependency X, including child dependencies.
     *
     * @param configuration Database configuration
     * @param dependency Searched dependency
     *
     * @return Set with all children dependencies
     */
    public static Set<Class<? extends Model>> getAllChildren(DatabaseConfiguration configuration, DependencyX dependency) {
        // For root→A, A→{B, C}, B→C, the call for the root yields [A, B, C] whichever order the
        // HashSet gives B and C. C is always moved behind B.
        Set<Class<? extends Model>> children = new LinkedHashSet<>();
        for (DependencyX d : dependency.getChildren()) {
            if (!d.getParents().isEmpty()) {
                // A class reached again through another parent moves, with its children, behind
                // that parent, so each class comes after every class it references.
                Set<Class<? extends Model>> grandChildren = getAllChildren(configuration, d);
                children.remove(d.getXClass());
                children.add(d.getXClass());
                children.removeAll(grandChildren);
                children.addAll(grandChildren);
            }
        }
        return children;
    }

    /**
     * This class is used to store the dependency hierarchy of model classes.
     */
    public static class DependencyX {
        /**
         * A null xClass marks the root node created by getHierarchyRoot.
         */
        public DependencyX(Class<? extends Model> xClass) {
            this.xClass = xClass;
        }

        /**
         * Both sets are created lazily by their getters. The links in each direction are kept in
         * step by Config, not by this class. DependencyX does not override equals, so these sets
         * compare nodes by identity.
         */
        private Set<DependencyX> children; // child
        private Set<DependencyX> parents;    // parent

        private Class<? extends Model> xClass;

        public Class<? extends Model> getXClass() {
            return xClass;
        }

        /**
         * Returns set of all child dependencies.
         *
         * @return Set of children
         */
        public Set<DependencyX> getChildren() {
            if (children == null) {
                children = new HashSet<>();
            }

            return children;
        }

        /**
         * Returns set of all parent dependencies.
         *
         * @return Set of parents
         */
        public Set<DependencyX> getParents() {
            if (parents == null) {
                parents = new HashSet<>();
            }
            return parents;
        }
    }
}
