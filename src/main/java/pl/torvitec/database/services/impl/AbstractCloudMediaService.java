package pl.torvitec.database.services.impl;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.models._MediaModel;
import pl.torvitec.database.services.CloudMediaService;
import pl.torvitec.database.urls.creators.UrlCreator;

/**
 * Base abstract service for cloud media services
 *
 * @param <T> type of media
 */
public abstract class AbstractCloudMediaService<T> implements CloudMediaService<T> {
	/**
	 * Current context
	 */
	protected Context             context;
	/**
	 * Current configuration
	 */
	protected CloudConfiguration configuration;

	/**
	 * Internal cloud model service
	 */
	private CloudModelService<_MediaModel> cloudModelService;
	/**
	 * Simple URL creator.
	 */
	protected UrlCreator urlCreator;

	/**
	 * Media records go through a CloudModelService typed to _MediaModel. The URL creator is not
	 * set here, so setUrlCreator must be called before any path method runs, or those methods
	 * throw NullPointerException.
	 */
	protected AbstractCloudMediaService(Context context, CloudConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
		this.cloudModelService = new CloudModelService<>(_MediaModel.class, context, configuration);
	}

	@Override
	public String getPath(String code) {
		// Every "{code}" placeholder in the get-path template is replaced by the code. A null code
		// makes String.replace throw.
		return urlCreator.getMediaGetPath().replace("{code}", code);
	}

	@Override
	public void remove(String code) throws IOException {
		// Removal uses its own path template, which is separate from the get path.
		cloudModelService.remove(urlCreator.getMediaRemovePath().replace("{code}", code));
	}

	/**
	 * Gets specified media data as model.
	 *
	 * @param code code to fetch
	 * @return model containing media data
	 */
	protected List<_MediaModel> getData(String code) throws IOException {
		// Fetches through getPath, so reads hit the same URL that callers get from getPath.
		return cloudModelService.get(getPath(code));
	}

	/**
	 * Save specified model
	 *
	 * @param modelSource model to save
	 * @return code of saved model
	 */
	protected String save(_MediaModel modelSource) throws IOException {
		// The upload path carries no code. The returned code comes from the save call.
		return cloudModelService.save(modelSource, urlCreator.getMediaUploadPath());
	}

	/**
	 * Sets url creator.
	 */
	public void setUrlCreator(UrlCreator urlCreator) {
		this.urlCreator = urlCreator;
	}
}
