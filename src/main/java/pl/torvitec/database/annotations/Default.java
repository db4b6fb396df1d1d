package pl.torvitec.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation is a command to set the default value in field when
 * creating the model for database and when no value is given in table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Default {

	/**
	 * The value to set in table when no value is given.
	 * 
	 * @return the value that will be defined as default.
	 * 
	 */
	public String value();
	
}
