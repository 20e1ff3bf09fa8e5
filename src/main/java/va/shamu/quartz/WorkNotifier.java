package va.shamu.quartz;

import java.util.Observable;

/**
 * Hands the job codes of JOB_ENGINE_EXECUTE values from SHAMUJob to its observers.
 */
public class WorkNotifier extends Observable {

	public static final WorkNotifier instance = new WorkNotifier();

	/**
	 * Observable notifies nobody until it is marked changed, so every call marks it first.
	 * Synchronized so that jobs firing together each reach the observers.
	 */
	@Override
	public synchronized void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}
