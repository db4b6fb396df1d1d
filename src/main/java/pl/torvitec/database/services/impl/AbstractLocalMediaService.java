/*
 * Resolves a media directory for a configuration, in external or app-internal storage, and deletes
 * single files or whole trees under it. The constructor fixes defaultDir once; the no-argument
 * remove and cleanData act on it, while their File overloads let a caller target another
 * directory. The file for an id is located through getPath(id, dir), and removal goes through
 * removeFile.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.services.LocalMediaService;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ProjectProperties;

/**
 * Local media service
 */
public abstract class AbstractLocalMediaService<T> implements LocalMediaService<T> {

	/**
	 * Default directory of elements
	 */
	protected File                  defaultDir;
	/**
	 * Configuration
	 */
	protected DatabaseConfiguration configuration;
	/**
	 * Current context
	 */
	protected Context               context;

	/**
	 * Throws IOException when the configuration asks for external storage and it is not mounted,
	 * so no instance is built around an unusable directory; the directory is only named here,
	 * never created.
	 */
	protected AbstractLocalMediaService(Context context, DatabaseConfiguration configuration)
			throws IOException {
		this.context = context;
		this.configuration = configuration;
		if (configuration.useExternalStorageForMedia(context)) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				defaultDir = new File(getDefaultDirectory(context, configuration));
			} else {
				throw new IOException("External storage not available");
			}
		} else {
			defaultDir = new File(getDefaultDirectory(context, configuration));
		}
	}

	@Override
	public void remove(String id) throws IOException {
		// Uses the directory fixed at construction.
		remove(id, defaultDir);
	}

	public void remove(String id, File dir) throws IOException {
		removeFile(getPath(id, dir));
	}

	/**
	 * Remove specified file
	 *
	 * @param filePath file to remove
	 */
	public void removeFile(String filePath) throws IOException {
		// A null path or a file that is already gone is a no-op, so removing the same id twice
		// does not throw.
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void cleanData() throws IOException {
		cleanData(defaultDir);
	}

	public void cleanData(File dir) throws IOException {
		// Deletes the directory itself as well as its contents; a missing directory is skipped.
		if (dir.exists()) {
			deleteDirectory(dir);
		}
	}

	/**
	 * Default directory for saving elements
	 *
	 * @param context       Current Context
	 * @param configuration Current configuration
	 * @return full path to default directory
	 */
	public static String getDefaultDirectory(Context context, DatabaseConfiguration configuration) {
		String dirName;
		// The internal branch builds filesDir + separator + the storage.media.dir property + the
		// database name, while the external branch appends only the property to the path returned
		// by Config.getExternalStoragePath.
		if (configuration.useExternalStorageForMedia(context)) {
			StringBuilder builder = Config.getExternalStoragePath(context, configuration);

			dirName =
					builder.append(ProjectProperties.getInstance(context).getString("storage.media.dir"))
							.toString();
		} else {
			dirName =
					context.getFilesDir() + File.separator + ProjectProperties.getInstance(context)
							.getString("storage.media.dir") + configuration.getDatabaseName();
		}
		return dirName;
	}

	/**
	 * Recursively delete given file or directory
	 *
	 * @param fileOrDirectory file / dir to delete
	 */
	public static void deleteDirectory(File fileOrDirectory) {
		// Recurses depth-first so that every child is removed before its parent, because
		// File.delete does not remove a non-empty directory.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteDirectory(child);
			}
		}
		fileOrDirectory.delete();
	}
}
