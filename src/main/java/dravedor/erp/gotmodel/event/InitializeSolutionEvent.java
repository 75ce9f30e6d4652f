/*
 * Initialization event for one solution, identified by its name.
 */
package dravedor.erp.gotmodel.event;

/**
 * 方案模型加载完成
 */
public class InitializeSolutionEvent extends InitializeEvent {
	private final String solutionName;

	public InitializeSolutionEvent(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return solutionName;
	}
}
