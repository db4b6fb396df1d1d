package pl.torvitec.database.testing;

import java.lang.reflect.Field;
import java.util.Map;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.impl.SimpleDatabaseConfiguration;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.utils.Config;

/**
 * A local configuration as a caller writes one: a name, a version and the models.
 */
public class TestConfiguration extends SimpleDatabaseConfiguration {
    private final String name;
    private final int version;
    private final Class<? extends Model>[] models;

    @SafeVarargs
    public TestConfiguration(String name, int version, Class<? extends Model>... models) {
        this.name = name;
        this.version = version;
        this.models = models;
    }

    @Override
    public String getDatabaseName() {
        return name;
    }

    @Override
    public int getDatabaseVersion() {
        return version;
    }

    @Override
    public Class<? extends Model>[] getModels() {
        return models;
    }

    /**
     * Forgets what a process keeps in static fields (databases, tables, dependencies), as a new
     * process of the app would start.
     */
    public static void newProcess() throws Exception {
        clear(Database.class, "instances");
        for (String cache : new String[]{"tableCache", "createQueryCache", "hierarchyRoot", "dependencies"}) {
            clear(Config.class, cache);
        }
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map) field.get(null)).clear();
    }
}
