package Elsano;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic-based class that allows listeners to be added for data of a given type.
 */
public class QChangeHandler<T> {
	private List<QChangeListener<T>> list = new ArrayList<QChangeListener<T>>();

	public void addListener(QChangeListener<T> cl) {
		list.add(cl);
	}
	
	public void removeListener(QChangeListener<T> cl) {
		// Removes only the first matching entry.
		list.remove(cl);
	}

	/**
	 * Listeners run in the order they were added, on the caller's thread.
	 */
	public void fire(T t) {
		for (QChangeListener<T> cl :list) {
			cl.changedSimple(t);
		}
	}
}
