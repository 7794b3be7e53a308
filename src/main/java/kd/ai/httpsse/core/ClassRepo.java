/*
 * Resolves class names to Class objects with Class.forName and caches them. A static map serves
 * isImplementedBy across all instances, and each instance keeps its own typed map for
 * getOrCreateType and getOrCreate. A name already in the static map is taken from there first.
 */
package kd.ai.httpsse.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ClassRepo<T> implements Repo<T> {
	private final Log log = LogFactory.getLog(ClassRepo.class);
	public Map<String, Class<T>> classContainer = new ConcurrentHashMap<>();
	
	private static final Map<String, Class<?>> staticClassContainer = new ConcurrentHashMap<>();
	
	/**
	 * Returns false rather than throwing when the class cannot be loaded or any other failure
	 * occurs.
	 */
	public static boolean isImplementedBy(String clazzName, Class<?> interfaceClazz) {
		try {
			Class<?> clazz = getOrCreateClass(clazzName);
			return interfaceClazz.isAssignableFrom(clazz);
		} catch (Throwable th) {
			return false;
		}
	}

	private static Class<?> getOrCreateClass(String clazzName) {
		if (!staticClassContainer.containsKey(clazzName)) {
			try {
				staticClassContainer.put(clazzName, Class.forName(clazzName));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return staticClassContainer.get(clazzName);
	}
	
	@Override
	public T getOrCreate(String clazzName) {
		Class<T> clazz = getOrCreateType(clazzName);
		try {
			// Creates a new instance on every call through the no-argument constructor; only the
			// Class is cached.
			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Class<T> getOrCreateType(String clazzName) {
		// An entry loaded by isImplementedBy is copied into this instance's map on every call.
		if (staticClassContainer.containsKey(clazzName)) {
			classContainer.put(clazzName, (Class<T>) staticClassContainer.get(clazzName));
		} else if (!classContainer.containsKey(clazzName)) {
			classContainer.put(clazzName, createServiceType(clazzName));
		}
		return classContainer.get(clazzName);
	}
	
	/**
	 * Synchronized on the instance and rechecks the map, so concurrent first lookups of a name on
	 * one repo are serialized. Failures are logged and rethrown as a RuntimeException that names
	 * the class.
	 */
	private synchronized Class<T> createServiceType(String clazzName) {
		if (classContainer.containsKey(clazzName)) {
			return classContainer.get(clazzName);
		}
		try {
			return (Class<T>) Class.forName(clazzName);
		} catch (ClassNotFoundException | ClassCastException e) {
			log.error(e);
			throw new RuntimeException("Create service type[" + clazzName + "] error!");
		}
	}
}
