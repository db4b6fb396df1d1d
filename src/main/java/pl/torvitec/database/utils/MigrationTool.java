package pl.torvitec.database.utils;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.universal.UniversalModelService;

/**
 * Helper class that converts items with a given {@link Method} and saves the resulting models
 * using the model service of the specified {@link pl.torvitec.database.config.DatabaseConfiguration}.
 */
@SuppressWarnings({"rawtypes", "UnnecessaryInterfaceModifier"})
public class MigrationTool {
    private UniversalModelService modelService;

    public MigrationTool(Context context, DatabaseConfiguration configuration) {
        Database database = Database.forContext(context, configuration);
        this.modelService = database.getModelService();
    }

    @SuppressWarnings("unchecked")
    public void migrate(List source, Method method) throws IOException {
        for (Object item : source) {
            Model convertedItem = method.migrate(item);
            modelService.save(convertedItem);
        }
    }

    // Converts one source item into a model ready to be saved.
    public static interface Method<S, T extends Model> {
        public T migrate(S item);
    }
}
