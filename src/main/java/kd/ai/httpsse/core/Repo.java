/*
 * Looks up an instance, or its class, by a class name.
 */
package kd.ai.httpsse.core;

public interface Repo<T> {
    T getOrCreate(String clazzName);

    Class<T> getOrCreateType(String clazzName);
}
