/*
 * Adds conversion of media to and from a string form to MediaService.
 */
package pl.torvitec.database.services;

public interface CloudMediaService<T> extends MediaService<T> {

    String convertToStream(T media);

    T convertToObject(String stream);
}
