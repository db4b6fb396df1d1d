package pl.torvitec.core.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import pl.torvitec.database.exceptions.InvalidConfigurationException;

/**
 * The properties from resources.
 */
public class ResourceProperties extends Properties {
	/**
	 * Constructs the instance using the raw resource.
	 * 
	 * @param context the application context.
	 * @param id the resource id.
	 */
	public ResourceProperties(Context context, int id) {
		// An invalid id throws Resources.NotFoundException, which this catch does not turn
		// into InvalidConfigurationException.
		InputStream input = context.getResources().openRawResource(id);
		try {
			this.load(input);
		} catch (IOException e) {
			throw new InvalidConfigurationException("Can not open config resource");
		} finally {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Gives string for property name
	 * @param name the name of property.
	 * @return the string value.
	 */
	public String getString(String name) {
		// Returns null when the key is missing.
		return this.getProperty(name);
	}
	
	/**
	 * Gives boolean for property name
	 * @param name the name of property.
	 * @return the boolean value.
	 */
	public Boolean getBoolean(String name) {
		// A missing key, or any value other than "true" in any case, gives false.
		return Boolean.parseBoolean(this.getProperty(name));
	}
	
	/**
	 * Gives double for property name
	 * @param name the name of property.
	 * @return the double value.
	 */
	public Double getDouble(String name) {
		// A missing key throws NullPointerException, and a malformed value throws
		// NumberFormatException.
		return Double.parseDouble(this.getProperty(name));
	}
	
	/**
	 * Gives float for property name
	 * @param name the name of property.
	 * @return the float value.
	 */
	public Float getFloat(String name) {
		// A missing key throws NullPointerException, and a malformed value throws
		// NumberFormatException.
		return Float.parseFloat(this.getProperty(name));
	}
	
	/**
	 * Gives long for property name
	 * @param name the name of property.
	 * @return the long value.
	 */
	public Long getLong(String name) {
		// A missing key throws NumberFormatException, because parseLong(null) does.
		return Long.parseLong(this.getProperty(name));
	}
	
	/**
	 * Gives integer for property name
	 * @param name the name of property.
	 * @return the integer value.
	 */
	public Integer getInt(String name) {
		// A missing key throws NumberFormatException, because parseInt(null) does.
		return Integer.parseInt(this.getProperty(name));
	}
	
	/**
	 * Gives string for property name
	 * @param name the name of property.
	 * @param defaultValue default value when there is no value in properties.
	 * @return the string value.
	 */
	public String getString(String name, String defaultValue) {
		return this.getProperty(name, defaultValue);
	}
	
	/**
	 * Gives boolean for property name
	 * @param name the name of property.
	 * @param defaultValue default value when there is no value in properties.
	 * @return the boolean value.
	 */
	public Boolean getBoolean(String name, Boolean defaultValue) {
		// The default is turned into text and parsed back, so a null default throws even when the
		// key exists.
		return Boolean.parseBoolean(this.getProperty(name, defaultValue.toString()));
	}
	
	/**
	 * Gives double for property name
	 * @param name the name of property.
	 * @param defaultValue default value when there is no value in properties.
	 * @return the double value.
	 */
	public Double getDouble(String name, Double defaultValue) {
		return Double.parseDouble(this.getProperty(name, defaultValue.toString()));
	}
	
	/**
	 * Gives float for property name
	 * @param name the name of property.
	 * @param defaultValue default value when there is no value in properties.
	 * @return the float value.
	 */
	public Float getFloat(String name, Float defaultValue) {
		return Float.parseFloat(this.getProperty(name, defaultValue.toString()));
	}
	
	/**
	 * Gives long for property name
	 * @param name the name of property.
	 * @param defaultValue default value when there is no value in properties.
	 * @return the long value.
	 */
	public Long getLong(String name, Long defaultValue) {
		// A present but malformed value still throws NumberFormatException. The default only
		// covers a missing key.
		return Long.parseLong(this.getProperty(name, defaultValue.toString()));
	}
	
	/**
	 * Gives integer for property name
	 * @param name the name of property.
	 * @param defaultValue default value when there is no value in properties.
	 * @return the integer value.
	 */
	public Integer getInt(String name, Integer defaultValue) {
		return Integer.parseInt(this.getProperty(name, defaultValue.toString()));
	}
}
