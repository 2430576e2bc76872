/*
 * Callback that QChangeHandler.fire calls with each value it is given.
 */
package Elsano;

@FunctionalInterface
public interface QChangeListener<T> {
	public void changedSimple(T t);
}
