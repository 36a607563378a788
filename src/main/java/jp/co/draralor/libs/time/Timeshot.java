/*
 * Pairs a snapshot's timestamp folder name with the relative target paths copied into that folder.
 */
package jp.co.draralor.libs.time;

public class Timeshot {

	private String timestamp;
	private String[] targets;

	public Timeshot(String timestamp, String[] targets) {
		super();

		this.timestamp = timestamp;
		this.targets = targets;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String[] getTargets() {
		return targets;
	}

}
