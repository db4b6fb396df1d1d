/*
 * Stores bitmaps on the cloud server as Base64-encoded PNG media models and reads them back by
 * code. Saving converts a bitmap to text, wraps it in a _MediaModel with type image/png and
 * uploads it through the base class; loading fetches the model list for the code and decodes the
 * first entry.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.models._MediaModel;
import pl.torvitec.database.services.CloudMediaService;

public class CloudBitmapService extends AbstractCloudMediaService<Bitmap> implements CloudMediaService<Bitmap> {
	@Deprecated
	public CloudBitmapService(Context context, CloudConfiguration configuration) throws IOException {
		super(context, configuration);
	}

	/**
	 * Returns the instance registered as cloudBitmapService in the Database registry for this
	 * configuration; the cast assumes that entry holds this type.
	 */
	public static CloudBitmapService getInstance(Context context, DatabaseConfiguration configuration) {
		return (CloudBitmapService) Database.forContext(context, configuration)
				.getInstance("cloudBitmapService");
	}

	@Override
	public String save(Bitmap bitmap) throws IOException {
		// Uploads with a null code; the code returned by the upload is the one to keep for get and
		// remove.
		return save((String)null, bitmap);
	}

	/**
	 * Transforms media object to binary representation
	 *
	 * @param bitmap object to transform
	 * @return Base64 encoded PNG data
	 */
	@Override
	public String convertToStream(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect and the stored image keeps every
		// pixel.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		return Base64
				.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Transforms binary representation into media object
	 *
	 * @param data Base64 encoded data
	 * @return media object
	 */
	@Override
	public Bitmap convertToObject(String data) {
		byte[] imageAsBytes = Base64.decode(data, Base64.DEFAULT);

		// BitmapFactory returns null when the decoded bytes are not an image it can read.
		return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	}

	@Override
	public String save(String code, Bitmap bitmap) throws IOException {
		_MediaModel modelSource = new _MediaModel();
		modelSource.setData(convertToStream(bitmap));
		modelSource.setMediaType("image/png");
		// The code may be null here, as in save(Bitmap).
		modelSource.setCode(code);
		return save(modelSource);
	}

	@Override
	public Bitmap get(String code) throws IOException {

		List<_MediaModel> data = getData(code);

		Bitmap bitmap = null;

		// A null or empty result yields null rather than an exception; when several models match
		// the code, only the first is decoded.
		if (data != null && data.size() > 0) {
			_MediaModel mediaModel = data.get(0);
			bitmap = convertToObject(mediaModel.getData());
		}
		return bitmap;
	}
}
