package pl.torvitec.database.models;

/**
 * Media record of the cloud: the data is Base64 encoded, of the given media type.
 */
public class _MediaModel extends Model {

    private String code;
    private String mediaType;
    private String data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
