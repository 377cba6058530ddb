// Stand-in for the maker's library (not served by any registry), written from this project's callers.
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps configuration element names to the classes created for them. Elements with no class of
 * their own become plain CodeObjects.
 */
public class COBClassModel {

	private static final COBClassModel INSTANCE = new COBClassModel();

	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

	public static COBClassModel instance() {
		return INSTANCE;
	}

	public void addClassDef(String elemName, Class<?> clazz, String description) {
		classes.put(elemName, clazz);
	}

	/** A new object (public no-argument constructor) of the class registered for the element. */
	public CodeObject newObject(String elemName) throws CodeSystemException {
		try {
			return (CodeObject) classes.getOrDefault(elemName, CodeObject.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new CodeSystemException("Cannot create the object of element " + elemName, e);
		}
	}
}
