package pl.torvitec.database;

import android.content.Context;

import java.util.HashMap;

import pl.torvitec.R;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.services.universal.UniversalModelService;
import pl.torvitec.database.services.universal.impl.LocalUniversalModelService;
import pl.torvitec.database.utils.ProjectProperties;

/**
 * This class is responsible for creating a database instance.
 */
public class Database {

	public static enum DatabaseType {LOCAL, CLOUD, MIRROR}

	/**
	 * Keyed by database name. Being static, the instances live as long as the process.
	 */
	private static HashMap<String, Database> instances = new HashMap<String, Database>();

	private Context context;
	private DatabaseConfiguration configuration;
	private pl.torvitec.core.Context registry;

	/**
	 * Private constructor.
	 * @param context the application context.
	 * @param configuration the database configuration.
	 */
	private Database(Context context, DatabaseConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
		this.registry = pl.torvitec.core.Context.createNewInstance();
		// Mirror mode is read only when cloud is enabled. Otherwise the local context is loaded.
		// The type is registered after the dependencies.
		if (configuration instanceof CloudConfiguration && ((CloudConfiguration) configuration).enableCloud()) {
			if (((CloudConfiguration) configuration).enableMirrorMode()) {
				this.addDependencies(R.raw.torvitec_mirror_context);
				this.registerInstance("type", DatabaseType.MIRROR);
			} else {
				this.addDependencies(R.raw.torvitec_cloud_context);
				this.registerInstance("type", DatabaseType.CLOUD);
			}
		} else {
			this.addDependencies(R.raw.torvitec_local_context);
			this.registerInstance("type", DatabaseType.LOCAL);
		}
	}

	/**
	 * Gives database instance tied with given application context and database configuration.
	 * @param context the application context instance.
	 * @param configuration the database configuration.
	 * @return database instance with given configuration attached.
	 */
	public static Database forContext(Context context, DatabaseConfiguration configuration) {
		// A later call with the same name returns the first instance, and its context and
		// configuration are ignored.
		if (!instances.containsKey(configuration.getDatabaseName())) {
			instances.put(configuration.getDatabaseName(), new Database(context, configuration));
		}
		return instances.get(configuration.getDatabaseName());
	}

	/**
	 * Add dependencies to this factory.
	 * @param rawId the raw resource id with dependencies.
	 * @return this database.
	 */
	public Database addDependencies(int rawId) {
		// Registered again after every rebuild, so each added dependency file leaves context,
		// configuration and properties set.
		this.registry.useDependencies(context, rawId)
			.rebuildInstances()
			.registerInstance("context", this.context)
			.registerInstance("configuration", this.configuration)
			.registerInstance("properties", ProjectProperties.getInstance(this.context));
		return this;
	}

	/**
	 * Gives instance for given key from the registry.
	 * @param key the unique key for instance.
	 * @return the stored instance.
	 */
	public Object getInstance(String key) {
		return this.registry.getInstance(key);
	}

	/**
	 * Add resource to registry.
	 * @param key the key for instance.
	 * @param instance the instance to store.
	 * @return the context instance.
	 */
	public pl.torvitec.core.Context registerInstance(String key, Object instance) {
		return this.registry.registerInstance(key, instance);
	}

	/**
	 * Gives the instance of {@link UniversalModelService} class.
	 * @return the instance of {@link UniversalModelService} class.
	 */
	public UniversalModelService getModelService() {
		// The stored service must be a LocalUniversalModelService, or this cast throws
		// ClassCastException.
		return (LocalUniversalModelService) this.getInstance("universalModelService");
	}

	/**
	 * Gives database type.
	 *
	 * @return the database type.
	 */
	public DatabaseType getType() {
		// Set in the constructor to LOCAL, CLOUD or MIRROR.
		return (DatabaseType) this.getInstance("type");
	}

}
