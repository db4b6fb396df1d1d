/*
 * Model of one board cell, holding its x and y position, an integer value and a FieldType, all as
 * nullable wrapper types with plain accessors.
 */
package pl.torvitec.uorurojikku.logic;

import pl.torvitec.database.models.Model;

public class Field extends Model {

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    private Integer x;

    private Integer y;

    private Integer value;

    private FieldType type;

}
