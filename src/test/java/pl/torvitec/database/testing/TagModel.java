package pl.torvitec.database.testing;

import pl.torvitec.database.models.Model;

/**
 * Table "Tag": the name comes from the class name without "Model".
 */
public class TagModel extends Model {
    public String label;

    public TagModel() {
    }

    public TagModel(String label) {
        this.label = label;
    }
}
