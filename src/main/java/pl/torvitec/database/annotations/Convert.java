package pl.torvitec.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.torvitec.database.converters.Converter;

/**
 * Annotates fields which type should be converted before storing in the database
 * and converted back after reviving from database.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Convert {

	/**
	 * The class of converter
	 * @return the converter
	 */
	public Class<? extends Converter> value();
	
}
