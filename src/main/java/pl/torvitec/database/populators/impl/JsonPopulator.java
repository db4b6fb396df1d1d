/*
 * Copies each column-value pair of the map into a JSONObject, keyed by column name; a
 * JSONException from put is printed and the remaining entries are still copied.
 */
package pl.torvitec.database.populators.impl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.torvitec.database.populators.Populator;
import pl.torvitec.database.schema.Column;

public class JsonPopulator implements Populator<JSONObject, Map<Column, Object>> {
    @Override
    public void populate(JSONObject target, Map<Column, Object> source) {
        for(Map.Entry<Column, Object> entry : source.entrySet()) {
            try {
                target.put(entry.getKey().getName(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
