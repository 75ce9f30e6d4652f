/*
 * Immutable event carrying a solution name, read through getSolutinName.
 */
package dravedor.erp.framework.event;

public class SolutionUnLoadedEvent {
	private final String solutionName;

	public SolutionUnLoadedEvent(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutinName() {
		return solutionName;
	}
}
