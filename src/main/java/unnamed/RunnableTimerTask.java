/*
 * Runs a Runnable as a TimerTask on its own new Timer, scheduled by the constructor either once
 * after delay ms or repeatedly every repeatTime ms. cancelTimer stops that Timer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class RunnableTimerTask extends TimerTask {
	private Timer timer;
	private Runnable action;

	public RunnableTimerTask(Runnable action, long delay) {
		timer = new Timer();
		this.action = action;
		timer.schedule(this, delay);
	}

	public RunnableTimerTask(Runnable action, long delay, long repeatTime) {
		timer = new Timer();
		this.action = action;
		timer.schedule(this, delay, repeatTime);
	}

	public final void cancelTimer() {
		// Cancelling the Timer drops this task and ends the Timer's thread, so the instance cannot
		// be rescheduled.
		timer.cancel();
	}

	public final void run() {
		action.run();
	}
}
