/*
 * Writes the bookkeeping fields of a model (pk, cloudPk, version, modelStatus, modificationTime,
 * complete) through reflection. Each field is looked up by name with TableResolver.findField, and
 * setAccessible lets the code write private fields that have no setter. Each method does nothing
 * when the model class has no field of that name.
 */
package pl.torvitec.database.utils;

import java.lang.reflect.Field;
import java.util.Date;

import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.TableResolver;

/**
 * Utility class that provides utility methods to manipulate {@link Model} objects.
 */
public final class ModelUtils {
    /**
     * Throws so that the class cannot be instantiated, even through reflection.
     */
    private ModelUtils() {
        throw new UnsupportedOperationException("Constructor not supported");
    }

    /**
     * Sets primary key on the specified model via reflection. Does nothing if the model has no
     * such field.
     *
     * @param model model to set primary key
     * @param pk    new primary key
     * @throws IllegalAccessException if the field cannot be set
     */
    public static void setPk(Model model, Long pk) throws IllegalAccessException {
        Class<?> mClass = model.getClass();
        Field field = TableResolver.findField("pk", mClass);
        if (field != null) {
            field.setAccessible(true);
            // A null pk clears a Long field, but Field.set throws IllegalArgumentException if the
            // field is a primitive long.
            field.set(model, pk);
        }
    }

    /**
     * Same lookup and write as setPk, applied to the field named "cloudPk".
     */
    public static void setCloudPk(Model model, Long pk) throws IllegalAccessException {
        Class<?> mClass = model.getClass();
        Field field = TableResolver.findField("cloudPk", mClass);
        if (field != null) {
            field.setAccessible(true);
            field.set(model, pk);
        }
    }

    public static void setVersion(Model model, long ver) throws IllegalAccessException {
        Class<?> mClass = model.getClass();
        Field version = TableResolver.findField("version", mClass);
        if (version != null) {
            version.setAccessible(true);
            // The long is boxed here and unboxed by Field.set, so the field may be declared as
            // long or Long.
            version.set(model, ver);
        }
    }

    public static void setModelStatus(Model model, Model.ModelStatus status) throws IllegalAccessException {
        Class<?> mClass = model.getClass();
        Field modelStatus = TableResolver.findField("modelStatus", mClass);
        if (modelStatus != null) {
            modelStatus.setAccessible(true);
            modelStatus.set(model, status);
        }
    }

    public static void setModelModificationTime(Model model, Date time) throws IllegalAccessException {
        Class<?> mClass = model.getClass();
        Field modificationTime = TableResolver.findField("modificationTime", mClass);
        if (modificationTime != null) {
            modificationTime.setAccessible(true);
            modificationTime.set(model, time);
        }
    }

    /**
     * The boolean is boxed and written to the field named "complete"; a field of a type other than
     * boolean makes Field.set throw IllegalArgumentException.
     */
    public static void setModelComplete(Model model, boolean value) throws IllegalAccessException {
        Class<?> mClass = model.getClass();
        Field complete = TableResolver.findField("complete", mClass);
        if (complete != null) {
            complete.setAccessible(true);
            complete.set(model, value);
        }
    }
}
