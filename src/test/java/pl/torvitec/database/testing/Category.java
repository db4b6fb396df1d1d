/*
 * Model for the table "category"; each row needs a name, and no two rows may share one.
 */
package pl.torvitec.database.testing;

import pl.torvitec.database.annotations.Name;
import pl.torvitec.database.annotations.NotNull;
import pl.torvitec.database.annotations.Unique;
import pl.torvitec.database.models.Model;

@Name("category")
public class Category extends Model {
    @Unique
    @NotNull
    public String name;

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }
}
