/*
 * A model stored under the name "media" through @Name, holding a code string and a Bitmap;
 * mediaType starts as "image/png" and has no accessor here.
 */
package pl.torvitec.database.models;

import android.graphics.Bitmap;

import pl.torvitec.database.annotations.Name;

@Name("media")
public class BitmapModel extends Model {
    private String mediaType = "image/png";

    private String code;
    private Bitmap data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Bitmap getData() {
        return this.data;
    }

    public void setData(Bitmap data) {
        this.data = data;
    }
}
