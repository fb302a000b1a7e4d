package engine;

import java.util.ArrayList;

/**
 * Holds a shared work list and a set of tasks that take items from it in parallel. The list is
 * guarded by iMutex (this object); the running flag has its own lock.
 */
public class jTaskMultiWorker<T>
{
	//<editor-fold desc="Fields">
	/** Required for protection from concurrency. */
	private final Object iMutex;
	/** List of work objects where each thread inquires a new object. */
	protected final ArrayList<T> iWorkList = new ArrayList<>();
	/** Lock Mutex used to synchronize on the bRunning variable. */
	private final Object lock = new Object();
	/** List of parallel jTask. */
	protected final ArrayList<jTaskMulti<T>> iTaskList = new ArrayList<>();
	/** Overall progression. */
	private int iProgress = 0;
	/** The number of works already inquired. */
	private long lWorkCount = 0;
	/** Running status of the jTask. */
	private boolean bRunning = false;
	//</editor-fold>
	
	//<editor-fold desc="Constructors">
	public jTaskMultiWorker()
	{
		iProgress = 0;
		
		// Initiate Mutex
		iMutex = this;
	}
	public jTaskMultiWorker(ArrayList<T> iWorks)
	{
		this();
		this.addWork(iWorks);
	}
	//</editor-fold>
	
	//<editor-fold desc="Work Management">
	/**
	 * Adds a work to the work list of the Worker.<br>
	* <br><br>
	 * @param iWork the object to add to the list
	 * @return true if the object is added successfully to the work list, false otherwise.
	 */
	public final boolean addWork(T iWork)
	{
		boolean bResult;
		synchronized(iMutex)
		{
			bResult = iWorkList.add(iWork);
		}
		return bResult;
	}
	/**
	 * Adds a work list to the work list of the Worker.<br>
	* <br><br>
	 * @param iWorks the objects to add to the list
	 * @return true if the object is added successfully to the work list, false otherwise.
	 */
	public final boolean addWork(ArrayList<T> iWorks)
	{
		boolean bResult;
		synchronized(iMutex)
		{
			bResult = iWorkList.addAll(iWorks);
		}
		return bResult;
	}
	/**
	 * Extracts an object contained in the list of objects.<br>
	 * The last object of the list is returned, the list is immediately updated discarding the object passed.
	 * <b>This function is synchronized on the work list mutex.</b>
	* <br><br>
	 * @return the last available object, or null if no object is available.
	 */
	public T getWork()
	{
		T iResult;
		synchronized(iMutex)
		{
			try
			{
				// No works available
				if(iWorkList.isEmpty())
				{
					throw new Exception("Empty list");
				}
				// Progress is taken before the removal and compares items already handed out with
				// all items. Example: 10 items, after 3 handed out it is 3/10*100 = 30; the last
				// item taken leaves it at 9/10*100 = 90.
				iProgress = (int)((double)lWorkCount / (double)(lWorkCount + iWorkList.size()) * 100);

				// Picks the last list item
				int index = iWorkList.size()-1;
				// Taking from the end makes the list act as a stack: items are processed in
				// reverse order of addition.
				iResult = iWorkList.remove(index);
				lWorkCount++;
			}
			catch(Exception e)
			{
				iResult = null;
			}
		}
		return iResult;
	}
	//</editor-fold>
	
	//<editor-fold desc="jTask Management">
	/**
	 * Gets the size of the remaining work added by {@link jTaskMultiWorker#addWork(java.lang.Object) } 
	 * @return the size of the remaining list of work.
	 */
	public int size()
	{
		int iResult;
		synchronized(iMutex)
		{
			iResult = iWorkList.size();
		}
		return iResult;
	}
	/**
	 * Requests the cancellation of all threads.
	* <br><br>
	 * @return true if request is sent correctly, false otherwise.
	 */
	public boolean stop()
	{
		if(!isRunning())
		{
			return true;
		}

		// Cancel all tasks
		for(int i=0; i<iTaskList.size(); i++)
		{
			// Passing false does not interrupt a task that is already running; tasks see it only
			// when they check isCancelled.
			iTaskList.get(i).cancel(false);
		}
		return true;
	}
	/**
	 * Checks if the task is being executed by multithreading.
	 * @return true if an asynchronous thread is running.
	 */
	public boolean isRunning()
	{
		boolean bResult;
		synchronized(lock)
		{
			bResult = bRunning;
		}
		return bResult;
	}
	/**
	 * Adds the Task to the list of task jobs.<br>
	 * This function has no effect during execution. If there is an execute() thread already running, it does not execute the function.
	 * @param iTask the task to add
	 */
	public synchronized void addTask(jTaskMulti<T> iTask)
	{
		// Avoids adding jobs during execution
		if(!isRunning() && iTask != null)
		{
			this.iTaskList.add(iTask);
		}
	}
	//</editor-fold>
	
	//<editor-fold desc="jTask Functions">
	/**
	 * Returns the overall progress, see also Work progression.
	* <br><br>
	 * Please note that the multithread implementation does not guarantee that the order is actually kept during the inquiry of the objects.
	* <br><br>
	 * @return the current progress.
	 */
	public int getProgress()
	{
		// Read without a lock, so a caller on another thread may see a stale value.
		return iProgress;
	}
	/**
	 * Launches the parallel threads which inquires a new objects and start processing it.
	* <br><br>
	 * Whenever a Thread is about to end, it inquires a new object in order to process it.
	* <br><br>
	 * @return true if the job executed successfully, false otherwise
	 */
	public boolean execute()
	{
		if(isRunning())
		{
			return true;
		}
		// With no tasks there is nothing to run; this returns false and never sets the running
		// flag.
		if(iTaskList.isEmpty())
		{
			return false;
		}

		// Launch all jTasks in sequence
		synchronized(lock)
		{
			// Set before the tasks start, so addTask rejects new tasks while they run.
			bRunning = true;
		}
		for(int i=0; i<iTaskList.size(); i++)
		{
			// SwingWorker's execute starts each task on its own background thread.
			iTaskList.get(i).execute();
		}

		// Wait for all parallel jTask to finish
		boolean bResult = true;
		try
		{
			for(int i=0; i<iTaskList.size(); i++)
			{
				// Blocks until each task ends; a false result does not stop the waiting, so no
				// task is still running when the flag is cleared.
				if(!iTaskList.get(i).get())
				{
					bResult = false;
				}
			}
		}
		catch(Exception ex)
		{
			// Cancelled tasks make get throw, which ends up here as false.
			bResult = false;
		}
		synchronized(lock)
		{
			bRunning = false;
		}
		return bResult;
	}
	//</editor-fold>
}
