package pl.torvitec.database.testing;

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
}
