/*
 * Base listener for model initialization events that routes each event to a solution handler or a
 * global handler. Any event that is not an InitializeSolutionEvent is cast to
 * InitializeGlobalEvent.
 */
package dravedor.erp.gotmodel.event;

import dravedor.erp.framework.event.ApplicationListener;

/**
 * 初始化事件监听：按事件类型分别处理
 */
public abstract class InitializeEventListener implements ApplicationListener<InitializeEvent> {

	@Override
	public void onApplicationEvent(InitializeEvent event) {
		if (event instanceof InitializeSolutionEvent) {
			onInitializeSolutionEvent((InitializeSolutionEvent) event);
		} else {
			onInitializeGlobalEvent((InitializeGlobalEvent) event);
		}
	}

	protected abstract void onInitializeGlobalEvent(InitializeGlobalEvent event);

	public abstract void onInitializeSolutionEvent(InitializeSolutionEvent event);
}
