/*
 * Wizard pane that runs the processing job and shows its progress and log. When the pane gains
 * focus, startThreads runs on a new thread. It disables the frame's navigation and close, runs a
 * JBeltenixWorker subclass over the current options, then on the event thread marks completion and
 * saves the statistics list to the export path. Finally it reports failure and re-enables the
 * frame. Log messages arrive through the jTaskLog listener and are appended to a list coloured by
 * event type. Task text and progress come from property-change events on each task the worker
 * adds. Cancel stops the worker, and previous/next are refused while it runs.
 */
package beltenix;

import engine.JPDBItemList;
import engine.JBeltenixOptions;
import engine.JBeltenixWorker;
import engine.jTask;
import engine.jTaskLog;
import engine.jTaskMulti;
import engine.jTaskWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import statistics.JPDBStatisticsList;

public class jWizardLogPane extends jWizardBase implements ActionListener, 
																jTaskLog.ILogListener {

	/**
	 * Holds jLogListItem entries; this pane never clears it, so log lines accumulate across runs.
	 */
	private final DefaultListModel jModelLog = new DefaultListModel();
	private final JList jListLog = new JList(jModelLog);
	private final JScrollPane jScrollLog = new JScrollPane(jListLog);
	
	private final JLabel jLabelTask = new JLabel("");
	/**
	 * Range is 1 to 100; completion sets it to 100.
	 */
	private final JProgressBar jProgressBar = new JProgressBar(1, 100);
	private final JButton jButtonCancel = new JButton("Cancel");	
	/**
	 * Created anew for each run in startThreads; it stays null until the first run, and the
	 * previous, next and cancel checks allow for that.
	 */
	private jWorkerThread iWorkerThread = null;
	
	public jWizardLogPane(String name, jMainFrame iParent){
		super(name, iParent);
		
		/* Init ui components */
		initUI();
	}	
	
	private void initUI(){
		
		/* Init Layout */
		GroupLayout panelLayout = new GroupLayout(this);
		setLayout(panelLayout);
		panelLayout.setAutoCreateGaps(true);
		panelLayout.setAutoCreateContainerGaps(true);
		
		/* Init Layout (progress bar)*/
		JPanel panelProgress = new JPanel();
		GroupLayout progressLayout = new GroupLayout(panelProgress);
		panelProgress.setLayout(progressLayout);
		
		progressLayout.setAutoCreateGaps(true);
		progressLayout.setAutoCreateContainerGaps(true);
		progressLayout.setHorizontalGroup(progressLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
				progressLayout.createSequentialGroup()
					.addGroup(
					progressLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(jLabelTask)
						.addGroup(
						progressLayout.createSequentialGroup()
							.addComponent(jProgressBar)
							.addComponent(jButtonCancel))))
				);
		progressLayout.setVerticalGroup(
				progressLayout.createSequentialGroup()
					.addComponent(jLabelTask)
					.addGroup(
						progressLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jProgressBar)
							.addComponent(jButtonCancel)));
		
		panelProgress.setPreferredSize(new Dimension(150,150));
		
		/* Log pane layout*/
		panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jScrollLog)
				.addComponent(panelProgress));
		panelLayout.setVerticalGroup(panelLayout.createSequentialGroup()
				.addComponent(jScrollLog)
				.addComponent(panelProgress));
		
		/* Action listener */
		jButtonCancel.addActionListener(this);
		
		/* Custom log rendered */
		jListLog.setCellRenderer(new LogCellRenderer());
		
		/* Register log listener */
		jTaskLog.getInstance().addLogListener(this);
	}
	
	@Override
	protected void paneFocus() {
		// startThreads runs on its own thread because it blocks on the worker and calls
		// invokeAndWait, which throws an Error when called from the event thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() { 
				startThreads();	
			}
		});
		t.start();
	}
	
	/**
	 * While disabled, closing the frame does nothing and the navigation buttons are off; Cancel is
	 * enabled only during a run.
	 */
	private void disableGUI(boolean bDisable){
		
		 /* Disable/enable called window */
	    iParent.setDefaultCloseOperation(bDisable ? 
	    		jMainFrame.DO_NOTHING_ON_CLOSE : jMainFrame.DISPOSE_ON_CLOSE);
	    iParent.nextButton.setEnabled(!bDisable);
		iParent.finishButton.setEnabled(!bDisable); 
		iParent.previousButton.setEnabled(!bDisable); 
		jButtonCancel.setEnabled(bDisable);	    
	}
	
	private void startThreads(){		
		
		// The export path is a plain concatenation, so ExportDir must end with a separator; for
		// example, "/data/" plus "run1" gives "/data/run1".
		String sDirectory = iParent.iOptionMap.getOption("ExportDir", "//");
		final String sFolder = iParent.iOptionMap.getOption("ExportFolder", "//");
		final String sExportPath = sDirectory + sFolder;
		
		// Swing is only touched on the event thread; this thread waits for the worker.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				disableGUI(true);
			}
		});
		boolean bResult = false;
		try{
			
			/* Init worker thread */
			iWorkerThread = new jWorkerThread(iParent.iOptionMap);
			// Returns the worker's overall result after it finishes, before the statistics are
			// saved.
			bResult = iWorkerThread.execute();
			
			// Waits until the statistics dialog below is closed
			SwingUtilities.invokeAndWait(new Runnable(){
				@Override
				public void run() {
					jLabelTask.setText("Process completed.");
					jProgressBar.setValue(100);
			
					/* Execute command */
					jTaskWorker.execute( new jTask(){
						@Override
						protected boolean execute(SwingWorker<Boolean, Void> worker) {
							setText("Saving statistics..");
							JPDBStatisticsList iStatisticsList = 
									iParent.iOptionMap.getOption("StatisticsList", null);
							if(iStatisticsList != null){
								iStatisticsList.export(sExportPath);
							}
							return true;
						}
					} );
				}
			});
			
		}catch(Exception e){
			// Any exception, including one from invokeAndWait, counts as failure; the frame is
			// still re-enabled below.
			bResult = false;
		}
		
		// Copied to a final local so the runnable below can read it.
		final boolean bSuccess = bResult;
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				/* If an error occurred */
				if(!bSuccess){
					JOptionPane.showMessageDialog(null, "Process completed with errors", 
			    			"Error", JOptionPane.ERROR_MESSAGE);	
			    }	
		
			    /* Re-enable main window */
			    disableGUI(false);
			}
		});
	}

	/**
	 * Leaving the pane in either direction is refused while a worker run is in progress.
	 */
	@Override
	protected boolean panePrevious() {
		/* Previous is enabled only when worker thread is not running */
		if(iWorkerThread != null && iWorkerThread.isRunning()){
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean paneNext() {
		/* Next is enabled only when worker thread is not running */
		if(iWorkerThread != null && iWorkerThread.isRunning()){
			return false;
		}
		return true;
	}
	
	@Override
	protected void updatePane() { }

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
	    // Before the first run there is no worker, so Cancel does nothing.
	    if(o.equals(jButtonCancel) && iWorkerThread != null){
	    	/* Stop thread */
	    	iWorkerThread.stop();
	    }
	}

	/**
	 * May be called from worker threads; the model edit and the scroll to the newest entry run on
	 * the event thread.
	 */
	@Override
	public void LogReceived(final String sMessage, final jTaskLog.logEvent iEvent) {
		/* Invoke later */
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				jModelLog.addElement(new LogCellRenderer.jLogListItem(sMessage, iEvent));
				jListLog.ensureIndexIsVisible(jModelLog.size()-1);
			}
		});
	}
	
	/* Custom Renderer */
	private static class LogCellRenderer extends JLabel implements ListCellRenderer {
		
		/**
		 * The label's default background, used for log items that are neither errors nor warnings.
		 */
		private Color iBackground = getBackground();
		private Color iForeground = getForeground();
		
		public LogCellRenderer() {
			setOpaque(true);
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, 
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One label renders every row, so its text is reset before each cell is drawn.
			setText("");
	    
	        if(value != null && value instanceof LogCellRenderer.jLogListItem ){
	        	 /* Get colors */
	        	Color iLogColor = iBackground;	        	
	        	jLogListItem iMessage = (jLogListItem)value;
	        	setText(iMessage.sMessage);
	        	
	        	/* Highlight event type */
	        	switch(iMessage.iEvent){
		        	// Error and severe events are drawn on red, warnings on yellow, and all other
		        	// events on the default background.
		        	case iLogError:
		        	case iLogSevere:
		        		iLogColor = Color.RED;
		        		break;
		        	case iLogWarning:
		        		iLogColor = Color.YELLOW;
		        		break;
					default:
						break;
	        	}
	        	setBackground(iLogColor);	        	
	        }
	      
	        return this;
	    }
		
		public static class jLogListItem {
			private final String sMessage;
			private final jTaskLog.logEvent iEvent;
			
			/* Constructor */
			public jLogListItem(String sMessage, jTaskLog.logEvent iEvent){
				this.sMessage = sMessage;
				this.iEvent = iEvent;
			}
		}
	}
	
	/**
	 * Inner class so task events can reach this pane's label and progress bar.
	 */
	private class jWorkerThread extends JBeltenixWorker implements PropertyChangeListener {
		public jWorkerThread(JBeltenixOptions iOptionMap) {
			super(iOptionMap);
		}

		@Override
		public synchronized void addTask(jTaskMulti<JPDBItemList.JPDBItem> iTask){
			super.addTask(iTask);
			// Subscribes after the task is added, so every task added through this worker reports
			// to propertyChange.
			iTask.addPropertyChangeListener(this);
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Completion events are ignored here. Text updates go to the label, and progress
			// updates read the worker's own getProgress() rather than the event value. Log events
			// do nothing here because log lines arrive through jTaskLog.
			if (evt.getPropertyName().equals(jTask.sUpdateComplete)) {
				return;
			}
			if(evt.getPropertyName().equals(jTask.sUpdateText)){
				jLabelTask.setText((String) evt.getNewValue());
			}else if(evt.getPropertyName().equals(jTask.sUpdateProgress)){
				jProgressBar.setValue(getProgress());
			}else if(evt.getPropertyName().equals(jTask.sUpdateLog)){
			}
		}
	}
}
