package pl.torvitec.database.models;

import java.util.Arrays;
import java.util.Date;

import pl.torvitec.database.annotations.Default;
import pl.torvitec.database.annotations.Hidden;
import pl.torvitec.database.annotations.NotSync;

/**
 * Base for stored entities: local pk, optional cloud pk, version, status and timestamps.
 */
public abstract class Model {

    public static final String PK = "pk";
    public static final String VERSION = "version";
    public static final String CLOUD_PK = "cloudPk";
    public static final String MODEL_STATUS = "modelStatus";
    public static final String MODIFICATION_TIME = "modificationTime";
    public static final String COMPLETE = "complete";

    public static final String STATUS_REMOVED = ModelStatus.REMOVED.name();

    public enum ModelStatus {
        NEW, IMPORTED, SYNCED, CACHED, SAVED, REMOVED
    }

    private Long pk;

    @Default("1")
    private long version;

    @NotSync
    private Long cloudPk;

    @NotSync
    @Default("SAVED")
    private ModelStatus modelStatus = ModelStatus.NEW;

    @Default("CURRENT_TIMESTAMP")
    private Date creationTime;

    @Default("CURRENT_TIMESTAMP")
    private Date modificationTime;

    @Hidden
    private boolean complete = true;

    /**
     * Returns primary key
     *
     * @return primary key values as long
     */
    public Long getPk() {
        return pk;
    }


    /**
     * Returns cloud primary key
     *
     * @return cloud primary key as long
     */
    public Long getCloudPk() {
        return cloudPk;
    }

    /**
     * Returns version
     *
     * @return version number as long
     */
    public Long getVersion() {
        return version;
    }

    /**
     * Checks if the model is synced
     *
     * @return true if so, false if not
     */
    public boolean isSynced() {
        return ModelStatus.SYNCED.equals(modelStatus);
    }

    /**
     * .
     *
     * @return Model status
     */
    public ModelStatus getModelStatus() {
        return modelStatus;
    }

    /**
     * .
     *
     * @return Creation time as Date instance
     */
    public Date getCreationTime() {
        return creationTime;
    }


    /**
     * .
     *
     * @return Modification time as Date instance
     */
    public Date getModificationTime() {
        return modificationTime;
    }

    /**
     * Checks if model comes from cache
     *
     * @return true if model status is CACHED
     */
    public boolean isFromCache() {
        return ModelStatus.CACHED.equals(modelStatus);
    }

    /**
     * If model has been saved in local database
     *
     * @return true if object can be found in local database
     */
    public Boolean isSaved() {
        // A null, zero or negative pk counts as unsaved.
        return pk != null && pk > 0;
    }


    /**
     * Returns if model has been fully synced/retrieved
     *
     * @return true if model is complete, false if from index
     */
    public boolean isComplete() {
        return this.complete;
    }

    /**
     * .
     *
     * @param object Object instance to compare with
     * @return true if instance is of the same class and has the same
     * primary or id key
     */
    @Override
    public boolean equals(Object object) {
        // Same class required. Both cloud pks set must match; one set and one null never match.
        // With this pk set, pks must match too. With this pk null, equal only when cloud pks match
        // and the other pk is also null. Two keyless instances are never equal.
        boolean same = false;
        if (object != null && this.getClass().equals(object.getClass())) {
            same = true;
            Model m = (Model) object;
            Boolean cloud = null;
            if (this.cloudPk != null && m.cloudPk != null) {
                cloud = this.cloudPk.equals(m.cloudPk);
            } else if (this.cloudPk != null || m.cloudPk != null) {
                cloud = false;
            }
            if (this.pk != null) {
                boolean local = this.pk.equals(m.pk);
                if (cloud != null) {
                    if (!cloud || !local) {
                        same = false;
                    }
                } else {
                    same = local;
                }
            } else if (!(Boolean.TRUE.equals(cloud) && m.pk == null)) {
                same = false;
            }
        }
        return same;
    }

    /**
     * Models that equals matches have the same class, pk and cloud pk, so the hash is built from
     * those three.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getClass(), pk, cloudPk});
    }

    /**
     * Migrates primary key from given object
     *
     * @param model Object to retrieve primary key from
     * @return true if migration has been performed
     */
    public boolean migratePkFrom(Model model) {
        boolean migrated = false;
        // A null source pk leaves both instances untouched and returns false.
        if (model.getPk() != null) {
            this.pk = model.getPk();
            this.version = model.getVersion();
            // The source loses pk and version, so only one instance holds the row.
            model.pk = null;
            model.version = 0;
            migrated = true;
        }
        return migrated;
    }

    /**
     * Removes primary key and resets version
     */
    public void transformToNewModel() {
        // Version resets to 0 only when a pk was present.
        if (this.pk != null) {
            this.pk = null;
            this.version = 0;
        }
    }

    /**
     * Moves cloudPk to pk and clears cloudPk
     */
    public void transformToCloudModel() {
        // Overwrites pk even when cloudPk is null; version is kept.
        this.pk = this.cloudPk;
        this.cloudPk = null;
    }
}
