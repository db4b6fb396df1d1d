package pl.torvitec.database.populators;

/**
 * Implementations fill target in place from source.
 */
public interface Populator<T, S> {

    /**
     * Populates fields in the instance of target class T
     * using source
     *
     * @param target Instance of class T to be populated
     * @param source Source from which data is retrieved
     */
    public void populate(T target, S source);

}
