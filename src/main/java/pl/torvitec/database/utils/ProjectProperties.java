/*
 * Holds one lazily created ResourceProperties object loaded from the raw resource project. The
 * context of the first getInstance call builds it, and later calls return that same object. The
 * protected constructor lets subclasses load another resource id.
 */
package pl.torvitec.database.utils;

import android.content.Context;

import pl.torvitec.R;
import pl.torvitec.core.utils.ResourceProperties;

/**
 * Properties loaded from the built-in raw resource {@code project}.
 */
public class ProjectProperties extends ResourceProperties {
    private static ProjectProperties instance;

    public static ProjectProperties getInstance(Context context) {
        if (instance == null) {
            instance = new ProjectProperties(context);
        }

        return instance;
    }

    private ProjectProperties(Context context) {
        this(context, R.raw.project);
    }

    protected ProjectProperties(Context context, int resourceId) {
        super(context, resourceId);
    }
}
