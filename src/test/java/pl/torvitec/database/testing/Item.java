/*
 * Test model for the table "item" with one field of each kind the library maps. These are a
 * required field stored as "title", a default, an enum, a byte array, a converted date, a hidden
 * field, a reference to Category and a composed list of TagModel.
 */
package pl.torvitec.database.testing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.torvitec.database.annotations.Composition;
import pl.torvitec.database.annotations.Convert;
import pl.torvitec.database.annotations.Default;
import pl.torvitec.database.annotations.Hidden;
import pl.torvitec.database.annotations.Name;
import pl.torvitec.database.annotations.NotNull;
import pl.torvitec.database.converters.impl.DateConverter;
import pl.torvitec.database.models.Model;

@Name("item")
public class Item extends Model {
    public enum Kind {SMALL, BIG}

    @NotNull
    @Name("title")
    public String name;
    @Default("3")
    public Integer amount;
    public Double price;
    public Boolean done;
    public Kind kind;
    public byte[] data;
    @Convert(DateConverter.class)
    public Date due;
    @Hidden
    public String note;
    public Category category;
    @Composition
    public List<TagModel> tags;

    public Item() {
    }

    public Item(String name) {
        this.name = name;
    }

    /**
     * Fills every field except amount. Each call creates its own Category from the given name.
     * Tags keep the order given, and passing no tags leaves an empty list, not null.
     */
    public static Item sample(String name, String category, String... tags) {
        Item item = new Item(name);
        item.price = 2.5;
        item.done = true;
        item.kind = Item.Kind.BIG;
        item.data = new byte[]{1, -2, 3};
        item.due = new Date(1500000000000L);
        item.note = "not stored";
        item.category = new Category(category);
        item.tags = new ArrayList<>();
        for (String tag : tags) {
            item.tags.add(new TagModel(tag));
        }
        return item;
    }
}
