/*
 * Holds one interval as start and finish values; getDuration subtracts them, so a finish before
 * the start gives a negative duration.
 */
package org.alretor.tools;

public class StatData {
	
	private long startTime;
	private long finishTime;
	
	public StatData(long start, long finish) {
		startTime = start;
		finishTime = finish;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long l) {
		startTime = l;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long l) {
		finishTime = l;
	}
	
	public long getDuration() {
		return finishTime - startTime;
	}
}
