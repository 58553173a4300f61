/**
 * A flag guarded by the object's monitor: signal sets it and wakes waiters, while await waits up
 * to timeout milliseconds unless it is already set, then clears it.
 */
public final class Signal
{

	public Signal()
	{
		signaled = false;
	}

	public final synchronized void await(long timeout)
	{
		if(!signaled)
			try {
				wait(timeout);
			} catch(Exception exception) { }
		signaled = false;
	}

	/**
	 * Clears a pending signal, so the next await waits.
	 */
	public final synchronized void reset()
	{
		signaled = false;
	}

	public final synchronized void signal()
	{
		signaled = true;
		try {
			notifyAll();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean signaled;
}
