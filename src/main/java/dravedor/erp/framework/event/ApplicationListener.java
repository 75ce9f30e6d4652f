/*
 * Callback for one event type, called with each published event that matches it.
 */
package dravedor.erp.framework.event;

public interface ApplicationListener<E> {
	void onApplicationEvent(E event);
}
