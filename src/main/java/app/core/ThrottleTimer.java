package app.core;

import android.os.SystemClock;

public class ThrottleTimer
{

	// Tracks whether less than the interval has passed since the last restart

	private long lastMarkMillis;
	private long intervalMillis;

	public ThrottleTimer(long intervalMillis)
	{
		this.intervalMillis = intervalMillis;
		// Starting one interval in the past makes isWithinInterval false until the first restart.
		lastMarkMillis = -intervalMillis;
	}

	public boolean isWithinInterval()
	{
		return SystemClock.elapsedRealtime() - lastMarkMillis < intervalMillis;
	}

	public void restart()
	{
		lastMarkMillis = SystemClock.elapsedRealtime();
	}

}
