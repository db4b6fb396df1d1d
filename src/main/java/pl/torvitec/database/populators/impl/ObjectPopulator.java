/*
 * Writes each column's value into the Model field that the column maps to, using reflection;
 * columns without a field are skipped. Values must already match the field's type, because
 * Class.cast throws otherwise. An IllegalAccessException is printed and the loop moves on.
 */
package pl.torvitec.database.populators.impl;

import java.lang.reflect.Field;
import java.util.Map;

import pl.torvitec.database.models.Model;
import pl.torvitec.database.populators.Populator;
import pl.torvitec.database.schema.Column;

public class ObjectPopulator implements Populator<Model, Map<Column, Object>> {
    @Override
    public void populate(Model target, Map<Column, Object> source) {
        for(Map.Entry<Column, Object> entry : source.entrySet()) {
            Field field = entry.getKey().getModelField();
            if(field != null) {
                field.setAccessible(true);
                try {
                    field.set(target, field.getType().cast(entry.getValue()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
