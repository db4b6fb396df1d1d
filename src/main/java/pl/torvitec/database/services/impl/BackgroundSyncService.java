/*
 * Android service that runs a cron job mirroring local SQLite tables with a cloud server. The job
 * is only created when the database type is MIRROR, and on each run it starts only for
 * initialisation or when the server answers. SyncRunnable expands the configured model classes
 * into an ordered set and, for each class, runs four phases in fixed order: push local removals,
 * push local saves, pull the server's list of removed rows, and pull modified or new rows. Network
 * failures are retried every five seconds until they succeed or taskStatus.forceStop is set, and
 * progress advances one quarter per phase.
 */
package pl.torvitec.database.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torvitec.core.utils.CronJob;
import pl.torvitec.database.Database;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.IORuntimeException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.models._BasicModel;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.universal.impl.CloudUniversalModelService;
import pl.torvitec.database.services.universal.impl.LocalUniversalModelService;
import pl.torvitec.database.urls.creators.UrlCreator;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ConfigurableCronJob;
import pl.torvitec.database.utils.ModelUtils;
import pl.torvitec.database.utils.ProjectProperties;

public class BackgroundSyncService extends ConfigurableCronJob {
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Hands a client that binds to this service the running instance, so that it can call the
	 * service directly.
	 */
	public class LocalBinder extends Binder {
		BackgroundSyncService getService() {
			return BackgroundSyncService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	protected ConfigurableCronJob.TaskRunnable getRunnable(DatabaseConfiguration configuration,
			CronJob.TaskStatus taskStatus) {
		// The cast relies on MIRROR configurations being CloudConfiguration instances.
		return new SyncRunnable(this, (CloudConfiguration) configuration, taskStatus);
	}

	@Override
	protected String getCronJobName() {
		return "SyncService";
	}

	@Override
	protected boolean shouldCreate(DatabaseConfiguration configuration, boolean onlyInit) {
		return Database.DatabaseType.MIRROR.equals(Database.forContext(this, configuration).getType());
	}

	@Override
	protected boolean shouldStart(ConfigurableCronJob.TaskRunnable runnable, DatabaseConfiguration configuration,
								  CronJob.TaskStatus taskStatus, boolean onlyInit) {
		// The cast is valid because every runnable comes from getRunnable, which always builds a
		// SyncRunnable; an init run starts without checking the server.
		return onlyInit || ((SyncRunnable) runnable).cloudModelService.isServerAvailable();
	}

	private class SyncRunnable extends ConfigurableCronJob.TaskRunnable {
		/**
		 * Looks up every collaborator by name in the Database registry for this configuration, so
		 * all of them share the same database and connection.
		 */
		private SyncRunnable(Context context, CloudConfiguration configuration, CronJob.TaskStatus taskStatus) {
			super(context, configuration, taskStatus);
			DatabaseConfiguration databaseConfiguration = configuration;
			this.localModelService =
					(LocalUniversalModelService) Database.forContext(context, databaseConfiguration)
							.getInstance("localUniversalModelService");
			this.cloudModelService =
					(CloudUniversalModelService) Database.forContext(context, databaseConfiguration)
							.getInstance("cloudUniversalModelService");
			this.tableResolver =
					(TableResolver) Database.forContext(context, databaseConfiguration)
							.getInstance("tableResolver");
			this.urlCreator =
					(UrlCreator) Database.forContext(context, databaseConfiguration).getInstance("urlCreator");
			this.sqLiteConnection =
					(SQLiteConnection) Database.forContext(context, databaseConfiguration)
							.getInstance("sqlConnection");
			// modificationTime is stored as text in this format, as LocalUniversalModelService
			// writes it.
			this.dateFormat = new SimpleDateFormat(ProjectProperties.getInstance(context).getString("database.date.format"));
		}

		LocalUniversalModelService  localModelService;
		CloudUniversalModelService  cloudModelService;
		TableResolver               tableResolver;
		UrlCreator                  urlCreator;
		SQLiteConnection            sqLiteConnection;
		SimpleDateFormat            dateFormat;

		@Override
		public boolean task() {
			// Type and server reachability are checked again at run time because they may have
			// changed since the job was started.
			if (Database.DatabaseType.MIRROR
					.equals(Database.forContext(context, configuration).getType())) {
				if (cloudModelService.isServerAvailable()) {
					if (configuration.getModels() != null) {

						// One quarter of the per-class progress range, scaled by the number of
						// configured models; with 4 models it is 0.25 * 4 * 100 = 100, so the
						// phases of a class end at 100, 200, 300 and 400.
						final float
								oneStepMaxProgress =
								(float) (0.25 * configuration.getModels().length * 100);

						// Insertion order is kept, so the classes returned by
						// Config.getAllChildren for a model's dependency are synced before the
						// model itself, and a class reached twice is synced only once, at its
						// first position.
						final Set<Class<? extends Model>> classes = new LinkedHashSet<>();
						for (Class<? extends Model> mClass : configuration.getModels()) {
							tableResolver.getTable(mClass);
							classes.addAll(Config.getAllChildren(configuration, Config.getDependency(configuration, mClass)));
							classes.add(mClass);
						}

						for (Class<? extends Model> mClass : classes) {
							// A forced stop skips the remaining classes, and the method still
							// returns true.
							if (!taskStatus.forceStop) {
								try {
									// 25%
									syncLocallyRemoved(oneStepMaxProgress, mClass);
									// 50%
									syncLocallySaved(oneStepMaxProgress, mClass);
									// 75%
									syncRemotelyRemoved(oneStepMaxProgress, mClass);
									// 100%.
									syncRemotelySaved(oneStepMaxProgress, mClass);
								} catch (InvalidConfigurationException e) {
									Log.e("SyncService", "Can not sync model of class " + mClass.getSimpleName(), e);
									// Any InvalidConfigurationException aborts the whole run and
									// reports failure.
									return false;
								}
							}
						}
						return true;
					}
				} else {
					Log.d("SyncService", "Server not available");
				}
			} else {
				Log.d("SyncService", "Can not sync data in current configuration");
			}
			return false;
		}

		/**
		 * Pushes rows marked REMOVED to the server, then deletes them locally, and fills progress
		 * from 0 up to one step.
		 */
		private void syncLocallyRemoved(float oneStepMaxProgress,
										Class<? extends Model> mClass) {

			Table table = tableResolver.getTable(mClass);

			List<Model>
					removedModels =
					localModelService.get(mClass, "SELECT pk , cloudPk FROM " + table.getName()
									+ " WHERE modelStatus=?",
							new String[] {Model.ModelStatus.REMOVED.name() });
			// Float counter so that the division below is not integer division; with 4 rows and a
			// step of 100, progress reads 25, 50, 75 and 100.
			float current = 1;
			for (Model removedModel : removedModels) {
				if (!taskStatus.forceStop) {
					boolean synced = false;
					// The local pk is saved before transformToCloudModel, because after the
					// transform getPk returns the cloud pk, which the delete below cannot use.
					Long localPk = removedModel.getPk();
					removedModel.transformToCloudModel();
					taskStatus.status = CronJob.Status.IN_PROGRESS;
					// Retries the same row until it succeeds; only forceStop leaves the loop, so
					// an unreachable server blocks the run without failing it.
					while (!synced && !taskStatus.forceStop) {
						try {
							// A row removed before it was ever synced has no cloud pk and is only
							// deleted locally.
							if (removedModel.getPk() != null) {
								cloudModelService.remove(removedModel);
							}
							// The local delete happens only after the server removal succeeds, so
							// a failed call leaves the row REMOVED for the next attempt.
							sqLiteConnection.getWritableDatabase()
									.delete(table.getName(), "pk=?",
											new String[] { localPk.toString() });
							synced = true;
							taskStatus.progress = (current++ / removedModels.size()) * oneStepMaxProgress;
						} catch (IOException | IORuntimeException e) {
							Log.d("SyncService", "Can not sync data with server... waiting", e);
							taskStatus.status = CronJob.Status.WAITING;
							try {
								// An interrupt only cuts the wait short and is logged; the retry
								// loop goes on.
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
								Log.e("SyncService", "Interrupted waiting");
							}
						}
					}
				}
			}
			taskStatus.progress = oneStepMaxProgress;
		}

		/**
		 * Uploads rows marked SAVED, stores the cloud pk returned by the server and marks each row
		 * SYNCED; progress runs from one step to two.
		 */
		private void syncLocallySaved(float oneStepMaxProgress, Class<? extends Model> mClass) {

			Table table = tableResolver.getTable(mClass);

			List<Model>
					savedModels =
					localModelService.get(mClass, "SELECT * FROM " + table.getName() + " WHERE modelStatus=?",
							new String[] { Model.ModelStatus.SAVED.name() });
			float current = 1;
			for (Model savedModel : savedModels) {
				if (!taskStatus.forceStop) {
					boolean synced = false;
					Long localPk = savedModel.getPk();
					savedModel.transformToCloudModel();
					taskStatus.status = CronJob.Status.IN_PROGRESS;
					while (!synced && !taskStatus.forceStop) {
						try {
							// After transformToCloudModel the model is sent in its cloud form, and
							// the pk returned here is the one that later sync phases match
							// against.
							Long cloudPk = cloudModelService.save(savedModel);
							ContentValues contentValues = new ContentValues();
							contentValues.put("cloudPk", cloudPk);
							contentValues.put("modelStatus", Model.ModelStatus.SYNCED.name());
							// Updated by the local pk captured before the transform, since the
							// model's own pk no longer refers to the local row.
							sqLiteConnection.getWritableDatabase()
									.update(table.getName(), contentValues, "pk=?",
											new String[] { localPk.toString() });
							synced = true;
							taskStatus.progress =
									((current++ / savedModels.size()) * oneStepMaxProgress) + oneStepMaxProgress;
						} catch (IOException | IORuntimeException e) {
							Log.d("SyncService", "Can not sync data with server... waiting", e);
							taskStatus.status = CronJob.Status.WAITING;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
								Log.e("SyncService", "Interrupted waiting");
							}
						}
					}
				}
			}
			taskStatus.progress = oneStepMaxProgress * 2;
		}

		/**
		 * Sends the server every SYNCED row as cloud pk, version and modification time, and
		 * deletes the local rows the server reports as removed; progress runs from two steps to
		 * three.
		 */
		private void syncRemotelyRemoved(float oneStepMaxProgress,
										 Class<? extends Model> mClass) {

			Table table = tableResolver.getTable(mClass);

			Cursor
					cursor =
					sqLiteConnection.getReadableDatabase()
							.query(table.getName(), new String[] {
									"cloudPk", "version", "modificationTime" },
									"modelStatus=?",
									new String[] { Model.ModelStatus.SYNCED.name() }, null, null, null);
			JSONArray jsonArray = new JSONArray();
			if (!taskStatus.forceStop) {
				if (cursor != null) {
					while (cursor.moveToNext() && !taskStatus.forceStop) {
						taskStatus.status = CronJob.Status.IN_PROGRESS;
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("pk",
									cursor.getLong(cursor.getColumnIndex("cloudPk")));
							jsonObject.put("version",
									cursor.getLong(cursor.getColumnIndex("version")));
							// The stored text time is parsed with dateFormat into epoch
							// milliseconds; a row whose time fails to parse is logged and left out
							// of the payload, so the server never sees it in this phase.
							jsonObject.put("modificationTime",
									dateFormat.parse(cursor.getString(cursor.getColumnIndex("modificationTime"))).getTime());
							jsonArray.put(jsonObject);
						} catch (JSONException | ParseException e) {
							Log.e("SyncService", "Fatal error during creating JSON object", e);
						}
					}
					// Closed before the network call so that the cursor is not held open across
					// retries.
					cursor.close();
				}

				boolean synced = false;

				List<Model> models = null;
				while (!synced && !taskStatus.forceStop) {
					try {
						// The reply is read as _BasicModel items because only their cloud pks are
						// used.
						models = cloudModelService
								.postAndGet(_BasicModel.class, jsonArray.toString(), urlCreator
										.getSyncRemovedPath(table), "application/json");
						synced = true;
					} catch (IOException | IORuntimeException e) {
						Log.d("SyncService", "Can not sync data with server... waiting", e);
						taskStatus.status = CronJob.Status.WAITING;
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							Log.e("SyncService", "Interrupted waiting");
						}
					}
				}
				float current = 1;
				// models stays null when forceStop ended the retry loop, and then no rows are
				// deleted.
				if (models != null) {
					for (Model model : models) {
						if (!taskStatus.forceStop) {
							taskStatus.status = CronJob.Status.FINALIZING;
							taskStatus.progress =
									oneStepMaxProgress * 2 + ((current++ / models.size()) * oneStepMaxProgress);

							cursor = sqLiteConnection.getReadableDatabase()
									.query(table.getName(), new String[] { "pk",
													"modelStatus" }, "cloudPk=?",
											new String[] {
													model.getCloudPk()
															.toString()
											}, null, null, null);
							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									Long
											pk =
											cursor.getLong(cursor.getColumnIndex("pk"));
									String
											status =
											cursor.getString(cursor.getColumnIndex("modelStatus"));
									// Only rows that are still SYNCED are deleted; a row edited or
									// removed locally since the payload was built keeps its
									// pending status.
									if (Model.ModelStatus.SYNCED.name().equals(status)) {
										((CloudConfiguration) configuration).onRemovedItemSynced(context, pk);
										sqLiteConnection.getWritableDatabase()
												.delete(table.getName(), "pk=?",
														new String[] { pk.toString() });
									}
								}
							}
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
				taskStatus.progress = oneStepMaxProgress * 3;
			} else if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * Sends the same pk, version and time payload and applies the modified or new models the
		 * server returns, as instances of mClass; progress runs from three steps to four.
		 */
		private void syncRemotelySaved(float oneStepMaxProgress,
									   Class<? extends Model> mClass) {

			Table table = tableResolver.getTable(mClass);

			Cursor
					cursor =
					sqLiteConnection.getReadableDatabase()
							.query(table.getName(), new String[] {
									"cloudPk", "version", "modificationTime" },
									"modelStatus=?",
									new String[] { Model.ModelStatus.SYNCED.name() }, null, null, null);
			JSONArray jsonArray = new JSONArray();
			if (!taskStatus.forceStop) {
				if (cursor != null) {
					while (cursor.moveToNext() && !taskStatus.forceStop) {
						taskStatus.status = CronJob.Status.IN_PROGRESS;
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("pk",
									cursor.getLong(cursor.getColumnIndex("cloudPk")));
							jsonObject.put("version",
									cursor.getLong(cursor.getColumnIndex("version")));
							jsonObject.put("modificationTime",
									dateFormat.parse(cursor.getString(cursor.getColumnIndex("modificationTime"))).getTime());
							jsonArray.put(jsonObject);
						} catch (JSONException | ParseException e) {
							Log.e("SyncService", "Fatal error during creating JSON object", e);
						}
					}
					cursor.close();
				}

				boolean synced = false;

				List<Model> models = null;
				while (!synced && !taskStatus.forceStop) {
					try {
						models = cloudModelService
								.postAndGet(mClass, jsonArray.toString(), urlCreator
										.getSyncModifiedPath(table), "application/json");
						synced = true;
					} catch (IOException | IORuntimeException e) {
						Log.d("SyncService", "Can not sync data with server... waiting", e);
						taskStatus.status = CronJob.Status.WAITING;
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							Log.e("SyncService", "Interrupted waiting");
						}
					}
				}
				float current = 1;
				if (models != null) {
					for (Model model : models) {
						if (!taskStatus.forceStop) {
							taskStatus.status = CronJob.Status.FINALIZING;
							taskStatus.progress =
									oneStepMaxProgress * 3 + ((current++ / models.size()) * oneStepMaxProgress);

							cursor = sqLiteConnection.getReadableDatabase()
									.query(table.getName(), new String[] { "pk",
													"modelStatus" }, "cloudPk=?",
											new String[] {
													model.getCloudPk()
															.toString()
											}, null, null, null);
							// Read before the local save, so the server's values are what get
							// written back below.
							Date modificationTime = model.getModificationTime();
							long version = model.getVersion();
							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									Long
											pk =
											cursor.getLong(cursor.getColumnIndex("pk"));
									String
											status =
											cursor.getString(cursor.getColumnIndex("modelStatus"));
									if (Model.ModelStatus.SYNCED.name().equals(status)) {
										try {
											// Giving the downloaded model the local pk makes
											// saveAll write over the existing row instead of
											// adding a new one.
											ModelUtils.setPk(model, pk);
											localModelService.saveAll(model);
											// After saving, status, modification time and version
											// are written again from the server copy, so the row
											// matches what the server sent.
											ContentValues values = new ContentValues();
											values.put("modelStatus", Model.ModelStatus.SYNCED.name());
											values.put("modificationTime", dateFormat.format(modificationTime));
											values.put("version", version);
											sqLiteConnection.getWritableDatabase()
													.update(table.getName(), values, "pk=?",
															new String[] { pk.toString() });
											((CloudConfiguration) configuration).onModifiedItemSynced(context, model);
										} catch (IOException | IllegalAccessException e) {
											// A failed save is logged and only that row is
											// skipped; the phase goes on.
											Log.e("SyncService", "Can not sync model " + table.getName(), e);
										}
									}
								}
							} else {
								// No local row has this cloud pk, so the model is inserted as a
								// new row and then stamped SYNCED with the server's time and
								// version.
								Long pk = localModelService.save(model);
								ContentValues values = new ContentValues();
								values.put("modelStatus", Model.ModelStatus.SYNCED.name());
								values.put("modificationTime", dateFormat.format(modificationTime));
								values.put("version", version);
								sqLiteConnection.getWritableDatabase()
										.update(table.getName(), values, "pk=?",
												new String[] { pk.toString() });
								((CloudConfiguration) configuration).onNewItemSynced(context, model);
							}
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
				taskStatus.progress = oneStepMaxProgress * 4;
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}
}
