/*
 * Declares a single resize() callback that implementing types provide.
 */
package aca.libs;

public interface Resizable {
	public void resize();
}
