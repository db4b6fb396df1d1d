/*
 * Gives callers a typed data-access service for a single model class on the local database. The
 * constructor obtains a LocalUniversalModelService once. Every method then forwards to it, passing
 * the stored class token where the universal call needs one, and casts the untyped result to T or
 * to a List, Iterator or Set of T. Depth overloads pass their depth through unchanged. The string
 * overloads pass either a raw SQL query with bind arguments, or a column list, a condition with
 * its values, an order and a limit.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.ModelService;
import pl.torvitec.database.services.universal.impl.LocalUniversalModelService;

public class LocalModelService<T extends Model> implements ModelService<T> {

	/**
	 * Class token sent with each lookup, remove(long), where-based removal and cleanData; save,
	 * saveAll, remove(T) and removeAll send only the model.
	 */
	private final Class<T> mClass;
	/**
	 * Obtained from getInstance with the caller's context and configuration; an
	 * InvalidConfigurationException from that call leaves the constructor unfinished.
	 */
	private final LocalUniversalModelService universalService;

	public LocalModelService(Class<T> mClass, Context context, DatabaseConfiguration configuration) throws InvalidConfigurationException {
		this.mClass = mClass;
		this.universalService = LocalUniversalModelService.getInstance(context, configuration);
	}

	@Override public T get(long pk) throws InvalidConfigurationException, IOException {
		return (T) universalService.get(mClass, pk);
	}

	/**
	 * Unlike get(long), this overload declares no IOException.
	 */
	public T get(long pk, int depth) throws InvalidConfigurationException {
		return (T) universalService.get(mClass, pk, depth);
	}

	@Override public List<T> get() throws InvalidConfigurationException, IOException {
		// The list of models is cast unchecked to List<T>, and so are the Iterator and Set results
		// below.
		return (List<T>) universalService.get(mClass);
	}

	/**
	 * The Void parameter can only receive null. It keeps this overload apart from get(long pk):
	 * without it, a call such as get(5) would pick a get(int) overload over get(long), because int
	 * is the more specific match. A null is passed on in the matching position of the universal
	 * call.
	 */
	public List<T> get(int depth, Void nullHack) throws InvalidConfigurationException {
		return (List<T>) universalService.get(mClass, depth, null);
	}

	@Override public Iterator<T> fetch() throws InvalidConfigurationException {
		return (Iterator<T>) universalService.fetch(mClass);
	}

	public Iterator<T> fetch(int depth) throws InvalidConfigurationException {
		return (Iterator<T>) universalService.fetch(mClass, depth);
	}

	public List<T> get(String sqlQuery, String[] args) throws InvalidConfigurationException {
		return (List<T>) universalService.get(mClass, sqlQuery, args);
	}

	public List<T> get(String sqlQuery, String[] args, int depth) throws InvalidConfigurationException {
		return (List<T>) universalService.get(mClass, sqlQuery, args, depth);
	}

	public Iterator<T> fetch(String sqlQuery, String[] args) throws InvalidConfigurationException {
		return (Iterator<T>) universalService.fetch(mClass, sqlQuery, args);
	}

	public Iterator<T> fetch(String sqlQuery, String[] args, int depth) throws InvalidConfigurationException {
		return (Iterator<T>) universalService.fetch(mClass, sqlQuery, args, depth);
	}

	/**
	 * limit is a boxed Long, so a caller can pass null for it; every argument is handed on
	 * unchanged.
	 */
	public List<T> get(String[] columns, String condition, String[] conditionValues, String order, Long limit) throws InvalidConfigurationException {
		return (List<T>) universalService.get(mClass, columns, condition, conditionValues, order, limit);
	}

	public List<T> get(String[] columns, String condition, String[] conditionValues, String order, Long limit, int depth) throws InvalidConfigurationException {
		return (List<T>) universalService.get(mClass, columns, condition, conditionValues, order, limit, depth);
	}

	public Iterator<T> fetch(String[] columns, String condition, String[] conditionValues, String order, Long limit) throws InvalidConfigurationException {
		return (Iterator<T>) universalService.fetch(mClass, columns, condition, conditionValues, order, limit);
	}

	public Iterator<T> fetch(String[] columns, String condition, String[] conditionValues, String order, Long limit, int depth) throws InvalidConfigurationException {
		return (Iterator<T>) universalService.fetch(mClass, columns, condition, conditionValues, order, limit, depth);
	}

	/**
	 * Accepts any Model, not only T, and returns a Set rather than a List; the Set's contents come
	 * entirely from the universal service.
	 */
	public Set<T> get(Model model) {
		return (Set<T>) universalService.get(mClass, model);
	}

	public Set<T> get(Model model, int depth) {
		return (Set<T>) universalService.get(mClass, model, depth);
	}

	@Override public Long save(T model) throws InvalidConfigurationException, IOException {
		return universalService.save(model);
	}

	/**
	 * Both save and saveAll return the Long that the universal service reports for the model.
	 */
	@Override public Long saveAll(T model) throws InvalidConfigurationException, IOException {
		return universalService.saveAll(model);
	}

	@Override public void remove(T model) throws InvalidConfigurationException, IOException {
		universalService.remove(model);
	}

	@Override public void remove(long pk) throws InvalidConfigurationException, IOException {
		universalService.remove(mClass, pk);
	}

	/**
	 * Removal by an arbitrary where clause and its values, scoped by mClass; unlike remove(long),
	 * it declares no checked exceptions.
	 */
	public void remove(String where, String[] conditionValues) {
		universalService.remove(mClass, where, conditionValues);
	}

	/**
	 * Takes a plain Model and passes no class token.
	 */
	public void removeAll(Model model) throws InvalidConfigurationException {
		universalService.removeAll(model);
	}

	public void cleanData() throws InvalidConfigurationException {
		universalService.cleanData(mClass);
	}
}
