package engine;

import javax.swing.SwingWorker;

/**
 * <b>Usage</b>
 * <blockquote><pre>
 * jTask newTask = new jTask()
 * {
 *		@Override
 *		protected boolean execute(SwingWorker&lt;Boolean, Void&gt; worker)
 *		{
 *			// do something useful
 *			return true;
 *		}
 * };
 * newTask.execute();
 * </pre></blockquote><hr>
 * <br>
 * The jTask class extends SwingWorker in order to create an efficient way to use <b>SwingWorker</b> with its property change features.
 * <br><br>
 * {@link jTask#execute(SwingWorker)} is called by {@link jTask#doInBackground()}, which runs asynchronously on a worker thread. 
 * <b>Only the {@link jTask#execute(SwingWorker)} function has to be implemented.</b><br><br>
 * If {@link SwingWorker#execute()} is called, it will start a new thread on its internal ExecutorService. Otherwise the task can be started in the same thread
 * by invoking {@link SwingWorker#run()}.
 * <br><br>
 * If you want to fire a log, you can use {@link jTask#fireException(java.lang.String)}. The displayed text can be updated by 
 * {@link jTask#setText(java.lang.String)}.
 * 
 * @see SwingWorker
 */
public abstract class jTask extends SwingWorker<Boolean, Void>
{
	 /**
	 * Property Change name used to update the displayed text while the task is running.
	* <br><br>
	 * The NewValue property indicates the new text to show.<br>
	 * The old Value is ininfluential.
	* <br><br>
	 * This property is used using {@link jTask#setText(java.lang.String)}
	 */
	public static final String sUpdateText = "updateText";
	/**
	 * Property Change name used to update the progress while the task is running. 
	* <br><br>
	 * Both the NewValue and the Old value are ininfluential in this event.
	 */
	public static final String sUpdateProgress = "updateProgress";
	/**
	 * Property Change name used to inform that the task has completed.
	* <br><br>
	 * Both the NewValue and the Old value are ininfluential in this event.
	 */
	public static final String sUpdateComplete = "updateComplete";
	/**
	 * Property Change name used to inform a new log has to be added.
	* <br><br>
	 * The NewValue property indicates which String is to be shown as a log.<br>
	 * The old Value is ininfluential.
	* <br><br>
	 * This property is used using {@link jTask#fireException(java.lang.String)}
	 */
	public static final String sUpdateLog = "updateLog";
	
	/**
	 * Executable function which runs on a separate thread. 
	* <br><br>
	 * <b>This function has to be implemented.</b> An exception thrown here is reported as a log and the task result is false.
	 * <br><br>
	 * <b>Usage</b>
	 * <blockquote><pre>
	 * jTask task = new jTask()
	 * {
	 *		{@literal @}Override
	 *		protected boolean execute(SwingWorker&lt;Boolean, Void&gt; worker)
	 *		{
	 *			// do something useful
	 *			// error
	 *			if(...)
	 *			{
	 *				// Add the error throwing an exception
	 *				throw new Exception("Unlucky!");
	 *			}
	 *			return true;
	 *		}
	 * };
	 * task.execute();
	 * </pre></blockquote><hr>
	 * 
	 */
	protected abstract boolean execute(SwingWorker<Boolean, Void> worker);
	
	/**
	 * Final, so subclasses cannot skip the completion event: sUpdateComplete is fired whether
	 * execute returned or threw.
	 */
	@Override
	protected final Boolean doInBackground()
	{
		boolean bResult;
		try
		{
			// Try to execute the task
			bResult = execute(this);
		}
		catch(Exception e)
		{
			// Failed to execute
			fireException(e.getMessage());
			// An exception is reported through a log event carrying its message (which may be
			// null), and the task result becomes false.
			bResult = false;
		}
		firePropertyChange(jTask.sUpdateComplete, null, null);
		return bResult;
	}
	
	/**
	 * Fires the text property change with <b>sText</b> as new value.
	 * @param sText the String to show
	 */
	public final void setText(String sText)
	{
		firePropertyChange(jTask.sUpdateText, null, sText);
	}
	/**
	 * Fires the log property change with <b>sMessage</b> as new value.
	* 
	* @param sMessage the message to log
	*/
	public final void fireException(String sMessage)
	{
		// Notify listeners of a new log message
		firePropertyChange(jTask.sUpdateLog, null, sMessage);
	}
}
