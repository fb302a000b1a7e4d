package engine;

/**
 * Base for tasks that share one jTaskMultiWorker and take work items from its list.
 */
public abstract class jTaskMulti<T> extends jTask
{
	//<editor-fold desc="Private Variables">
	private final jTaskMultiWorker<T> iWorker;
	//</editor-fold>
	
	//<editor-fold desc="Public Functions">
	public jTaskMulti(jTaskMultiWorker<T> iWorker)
	{
		super();
		this.iWorker = iWorker;
	}
	//</editor-fold>
}
