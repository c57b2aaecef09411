/*
 * Generic callback contract: process returns a T from string arguments, and result accepts a T.
 */
package aca.libs.listeners;

public interface AfvAsyncInterface<T> {
	T process(String... strPathBase);
	void result(T objResult);
}
