/*
 * Model for the table "photo" with a Bitmap field. The three-argument constructor makes an all-red
 * image with pixel (1, 0) blue, so the width must be at least 2.
 */
package pl.torvitec.database.testing;

import android.graphics.Bitmap;
import android.graphics.Color;

import pl.torvitec.database.annotations.Name;
import pl.torvitec.database.models.Model;

@Name("photo")
public class Photo extends Model {
    public String title;
    public Bitmap image;

    public Photo() {
    }

    public Photo(String title, int width, int height) {
        this.title = title;
        this.image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.image.eraseColor(Color.RED);
        this.image.setPixel(1, 0, Color.BLUE);
    }
}
