package pl.torvitec.database.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.ExportException;
import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.services.impl.XMLExportService;
import pl.torvitec.database.services.impl.XMLImportService;

/**
 * Backup class used to create and restore database backup files.
 * Backups are usually saved to File.separator() + "backup" + File.separator() + databaseName + ".xml" file.
 * <b>NOTE:</b> Only xml backup files are supported. To create xml backup file use XMLExportService.
 */
public class BackupUtils {
	private static final String BACKUP_EXT = ".xml";
	private String backupFilePath;
	private XMLImportService importService;
	private XMLExportService exportService;
	private MediaBackupUtils mediaBackupUtils;

	@Deprecated
	public BackupUtils(Context context, DatabaseConfiguration configuration) {
		StringBuilder builder = Config.getExternalStoragePath(context, configuration);
		builder.append("backup");
		builder.append(File.separator);
		builder.append(configuration.getDatabaseName());
		builder.append(BACKUP_EXT);

		backupFilePath = builder.toString();
	}

	/**
	 * Returns BackupUtils instance for the given configuration.
	 *
	 * @param context The Context
	 * @param configuration Current database configuration
	 * @return BackupUtils Instance
	 *
	 * @throws InvalidConfigurationException If no BackupUtils instance is available in current configuration
	 */
	public static BackupUtils getInstance(Context context, DatabaseConfiguration configuration) {
		BackupUtils instance = (BackupUtils) Database.forContext(context, configuration).getInstance("backupUtils");
		if (instance == null) {
			throw new InvalidConfigurationException("Can not use local database in current configuration");
		}
		return instance;
	}

	/**
	 * Creates full backup to File.separator() + "backup" + File.separator() + databaseName + ".xml" file.
	 *
	 * @return True if the backup was successfully created, false otherwise.
	 *
	 * @throws IOException If external storage is not available.
	 * @throws ExportException If export error occurred,
	 * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean backup() throws IOException, ExportException, InvalidConfigurationException {
		return backup(false);
	}

	/**
	 * Creates full backup to File.separator() + "backup" + File.separator() + databaseName + ".xml" file.
	 *
	 * @param backupMedia If true, media data will be saved to the File.separator() + "backup" + File.separator() + databaseName + "_media" directory
	 *
	 * @return True if the backup was successfully created, false otherwise.
	 *
	 * @throws IOException If external storage is not available.
	 * @throws ExportException If export error occurred,
	 * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean backup(boolean backupMedia) throws IOException, ExportException, InvalidConfigurationException {
		return backup(backupFilePath, backupMedia);
	}

	/**
	 * Creates full backup to given path.
	 *
	 * @param filePath Exact file path used to create backup file. You should provide full path to file, for example "storage/External/Backup/backup.xml". Make sure that external storage is mounted.
	 *
	 * @return True if the backup was successfully created and its path is valid, false otherwise.
	 *
     * @throws IOException If external storage is not available.
     * @throws ExportException If export error occurred,
     * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean backup(String filePath) throws IOException, ExportException, InvalidConfigurationException {
		return backup(filePath, false);
	}

	/**
	 * Creates full backup to given path.
	 *
	 * @param filePath Exact file path used to create backup file. You should provide full path to file, for example "storage/External/Backup/backup.xml". Make sure that external storage is mounted.
	 * @param backupMedia If true, media data will be saved to the filePath + "_media" directory
	 *
	 * @return True if the backup was successfully created and its path is valid, false otherwise.
	 *
	 * @throws IOException If external storage is not available.
	 * @throws ExportException If export error occurred,
	 * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean backup(String filePath, boolean backupMedia) throws IOException, ExportException, InvalidConfigurationException {
		File backupFile = getBackupFile(filePath);

		if (!backupFile.exists()) {
			backupFile.createNewFile();
		}

		FileOutputStream outputStream = new FileOutputStream(backupFile, false);
		try {
			exportService.export(outputStream);
		} finally {
			outputStream.close();
		}

		if (backupMedia) {
			// Only a dot in the file's own name starts an extension to drop.
			int extension = filePath.lastIndexOf('.') > filePath.lastIndexOf(File.separatorChar) ? filePath.lastIndexOf('.') : filePath.length();
			StringBuilder mediaPath = new StringBuilder(filePath.substring(0, extension));
			mediaPath.append("_media");

			mediaBackupUtils.backup(mediaPath.toString());
		}

		return true;
	}

	/**
	 * Restores data from backup, based on file at File.separator() + "backup" + File.separator() + databaseName + ".xml" path.
	 *
	 * @param clean True if existing data should be removed from database
	 *
	 * @return True if the restore was successful, false otherwise.
	 *
     * @throws IOException If external storage is not available.
     * @throws ImportException If import error occurred,
     * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean restore(boolean clean) throws IOException, ImportException, InvalidConfigurationException {
		return restore(clean, false);
	}

	/**
	 * Restores data from backup, based on file at File.separator() + "backup" + File.separator() + databaseName + ".xml" path.
	 *
	 * @param clean True if existing data should be removed from database
	 * @param restoreMedia If true, media data will be restored from the File.separator() + "backup" + File.separator() + databaseName + "_media" directory
	 *
	 * @return True if the restore was successful, false otherwise.
	 *
	 * @throws IOException If external storage is not available.
	 * @throws ImportException If import error occurred,
	 * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean restore(boolean clean, boolean restoreMedia) throws IOException, ImportException, InvalidConfigurationException {
		return restore(backupFilePath, clean, restoreMedia);
	}

	/**
	 * Restores data from backup, based on given path.
	 *
	 * @param filePath Exact file path used to create backup file. You should provide full path to file, for example "storage/External/Backup/backup.xml". Make sure that external storage is mounted.
	 * @param clean True if existing data should be removed from database
	 *
	 * @return True if the restore was successful and its path is valid, false otherwise.
	 *
     * @throws IOException If external storage is not available.
     * @throws ImportException If import error occurred,
     * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean restore(String filePath, boolean clean) throws IOException, ImportException, InvalidConfigurationException {
		return restore(filePath, clean, false);
	}

	/**
	 * Restores data from backup, based on given path.
	 *
	 * @param filePath Exact file path used to create backup file. You should provide full path to file, for example "storage/External/Backup/backup.xml". Make sure that external storage is mounted.
	 * @param clean True if existing data should be removed from database
	 * @param restoreMedia If true, media data will be restored from the filePath + "_media" directory
	 *
	 * @return True if the restore was successful and its path is valid, false otherwise.
	 *
	 * @throws IOException If external storage is not available.
	 * @throws ImportException If import error occurred,
	 * @throws InvalidConfigurationException If current configuration is cloud database
	 */
	public boolean restore(String filePath, boolean clean, boolean restoreMedia) throws IOException, ImportException, InvalidConfigurationException {
		boolean success = false;
		File backupFile = getBackupFile(filePath);
		if (backupFile.exists()) {
			FileInputStream inputStream = new FileInputStream(backupFile);
			try {
				importService.insert(inputStream, clean);
			} finally {
				inputStream.close();
			}

			if (restoreMedia) {
				// Only a dot in the file's own name starts an extension to drop.
				int extension = filePath.lastIndexOf('.') > filePath.lastIndexOf(File.separatorChar) ? filePath.lastIndexOf('.') : filePath.length();
				StringBuilder mediaPath = new StringBuilder(filePath.substring(0, extension));
				mediaPath.append("_media");

				mediaBackupUtils.restore(mediaPath.toString(), clean);
			}

			success = true;
		}
		return success;
	}

	/**
	 * Checks whether backup file exists at File.separator() + "backup" + File.separator() + databaseName + ".xml" path.
	 *
	 * @return True if backup file exists, false otherwise.
	 */
	public boolean backupExists() {
		return backupExists(backupFilePath);
	}

	/**
	 * Checks whether backup file exists in a given path.
	 *
	 * @param filePath Exact file path used to create backup file. You should provide full path to file, for example "storage/External/Backup/backup.xml". Make sure that external storage is mounted.
	 *
	 * @return True if backup file exists, false otherwise.
	 */
    public boolean backupExists(String filePath) {
        boolean exists = false;
        try {
            File backupFile = getBackupFile(filePath);
            if (backupFile.exists()) {
                exists = true;
            }
        } catch (IOException ignored) {
        	// If error is thrown, just ignore it, as this is utility method.
        }
        return exists;
    }

	protected File getBackupFile(String filePath) throws IOException {
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			throw new IOException("External storage not available");
		}

		File backupFile = new File(filePath);
		if (!backupFile.exists()) {
			backupFile.getParentFile().mkdirs();
		}

		return backupFile;
	}

	/**
	 * Sets current XMLImportService
	 *
	 * @param importService XMLImportService instance
	 *
	 * @see pl.torvitec.database.services.impl.XMLImportService
	 */
	public void setImportService(XMLImportService importService) {
		this.importService = importService;
	}

	/**
	 * Sets current XMLExportService
	 *
	 * @param exportService XMLExportService instance
	 *
	 * @see pl.torvitec.database.services.impl.XMLExportService
	 */
	public void setExportService(XMLExportService exportService) {
		this.exportService = exportService;
	}

	/**
	 * Sets current MediaBackupUtils used to create media backup.
	 *
	 * @param mediaBackupUtils MediaBackupUtils instance
	 *
	 * @see pl.torvitec.database.utils.MediaBackupUtils
	 */
	public void setMediaBackupUtils(MediaBackupUtils mediaBackupUtils) {
		this.mediaBackupUtils = mediaBackupUtils;
	}
}
