package engine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The program's log: every message is handed to the registered listeners with its level.
 */
public class jTaskLog
{
	public enum logEvent
	{
		iLogInfo,
		iLogWarning,
		iLogError,
		iLogSevere
	}

	public interface ILogListener
	{
		void LogReceived(String sMessage, logEvent iEvent);
	}

	private static final jTaskLog iInstance = new jTaskLog();
	/**
	 * Copy-on-write lets listeners register from any thread while a message is being delivered.
	 */
	private final CopyOnWriteArrayList<ILogListener> iListenerList = new CopyOnWriteArrayList<>();

	public static jTaskLog getInstance()
	{
		return iInstance;
	}

	public void addLogListener(ILogListener iListener)
	{
		iListenerList.add(iListener);
	}

	public void addLog(String sMessage)
	{
		addLog(sMessage, logEvent.iLogInfo);
	}

	/**
	 * Logs the exception's message, or the exception itself when it has none.
	 */
	public void addLog(Exception e, logEvent iEvent)
	{
		// An exception without a message logs its toString, which then is just the class name.
		addLog(e.getMessage() != null ? e.getMessage() : e.toString(), iEvent);
	}

	public void addLog(String sMessage, logEvent iEvent)
	{
		// Listeners run synchronously on the caller's thread, in registration order.
		for(ILogListener iListener : iListenerList)
		{
			iListener.LogReceived(sMessage, iEvent);
		}
	}
}
