/*
 * Kind of board field: either holding a value or empty.
 */
package pl.torvitec.uorurojikku.logic;

public enum FieldType {

	VALUE, EMPTY

}
