package pl.torvitec.uorurojikku;

import android.content.Context;
import android.widget.Button;

import pl.torvitec.uorurojikku.logic.Field;

/**
 * A board cell: the color it is painted with, which the game logic reads, and its field.
 */
public class BoardFieldButton extends Button {

    private int color;
    private Field field;

    public BoardFieldButton(Context context) {
        super(context);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
}
