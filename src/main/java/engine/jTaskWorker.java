/*
 * Shows a modal progress dialog for one or more jTask objects, starts them all, and blocks until
 * the dialog closes, then reports whether every task's get() returned true. Each task gets its own
 * progress bar and a listener that maps its property events onto the shared label, log list and
 * its bar. A shared status array records which tasks have finished and whether they logged
 * anything. When all have finished, the dialog closes itself if nothing was logged; otherwise it
 * waits for the user to press the button, now labelled Close.
 */
package engine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class jTaskWorker {

	/**
	 * Single-task form with a null parent frame; it goes through the null check of the
	 * two-argument overload.
	 */
	public static boolean execute( jTask taskThread ) {
		return execute( taskThread, null );
	}

	public static boolean execute( final jTask[] taskList, JFrame parent ) {
		final JDialog staticDialog = new JDialog( parent, true );
		final JProgressBar[] progressbarList = new JProgressBar[ taskList.length ];
		final DefaultListModel listModel = new DefaultListModel();
		final JList logList = new JList( listModel );
		final JLabel processLabel = new JLabel( "Long task processing.." );
		final JScrollPane jListScroll = new JScrollPane( logList );
		final JButton cancelButton = new JButton( "Cancel" );

		for ( int i = 0; i < taskList.length; i++ ) {
			// Each bar spans 1 to 100 and stays indeterminate, with no percentage text, until its
			// task sends its first progress event.
			progressbarList[i] = new JProgressBar( 1, 100 );
			progressbarList[i].setIndeterminate( true );
			progressbarList[i].setStringPainted( false );
		}

		// The window close button is ignored, so only the Close button or the completion listener
		// can hide the dialog.
		staticDialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
		staticDialog.setLayout( new BorderLayout() );
		staticDialog.setTitle( "Processing" );
		cancelButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// The same button serves two purposes: while tasks run it requests cancellation,
				// and after all tasks have finished with logged entries the listener relabels it
				// Close, so a press just disposes the dialog and releases the blocked setVisible
				// call.
				if ( "Close".equals( cancelButton.getText() ) ) {
					staticDialog.setVisible( false );
					staticDialog.dispose();
					return;
				}
				for ( int i = 0; i < taskList.length; i++ ) {
					// The button is then disabled so cancellation is requested only once; the
					// dialog stays open until the tasks report completion.
					taskList[i].cancel( false );
				}
				cancelButton.setEnabled( false );
				processLabel.setText( "Stopping process.." );
			}
		} );
		// Define dimension of dialog
		Dimension defaultDimension = new Dimension( 320, 120 );
		staticDialog.setMinimumSize( defaultDimension );
		staticDialog.setSize( defaultDimension );

		// hiding panel with log list
		jListScroll.setVisible( false );
		jListScroll.setAutoscrolls( true );
		logList.setVisibleRowCount( 4 );
		logList.setFixedCellHeight( 12 );

		// Center align of dialog
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = staticDialog.getSize();
		// For a 1920x1080 screen and the 320x120 dialog, this places the top-left corner at (800,
		// 480).
		staticDialog.setLocation( ( screenSize.width - frameSize.width ) / 2, ( screenSize.height - frameSize.height ) / 2 );

		// Setup fields content layout
		GroupLayout panelLayout = new GroupLayout( staticDialog.getContentPane() );
		staticDialog.setLayout( panelLayout );
		panelLayout.setAutoCreateGaps( true );
		panelLayout.setAutoCreateContainerGaps( true );

		JPanel jPanelProgress = new JPanel();
		// One grid row per task stacks the bars vertically in task order, so bar i belongs to task
		// i.
		jPanelProgress.setLayout( new GridLayout( taskList.length, 1 ) );
		for ( int i = 0; i < taskList.length; i++ ) {
			jPanelProgress.add( progressbarList[i] );
		}

		// define horizontal placement of controls
		panelLayout.setHorizontalGroup( panelLayout.createParallelGroup( GroupLayout.Alignment.LEADING )
				.addComponent( processLabel )
				.addComponent( jPanelProgress )
				.addComponent( jListScroll )
				.addGroup( panelLayout.createSequentialGroup()
								   .addGroup( panelLayout.createParallelGroup( GroupLayout.Alignment.CENTER )
								   .addComponent( cancelButton )
								   )
						   )
		);
		// define vertical placement of controls
		panelLayout.setVerticalGroup( panelLayout.createSequentialGroup()
											 .addComponent( processLabel )
											 .addComponent( jPanelProgress )
											 .addComponent( jListScroll )
											 .addGroup( panelLayout.createParallelGroup( GroupLayout.Alignment.CENTER )
											 .addComponent( cancelButton )
											 )
		);
		boolean bResult = true;
		try {
			// Status per task: 0 while running, 1 when it finished after logging at least one
			// entry, 2 when it finished with no log entries.
			final int[] iThreadStatus = new int[ taskList.length ];
			Arrays.fill( iThreadStatus, 0 );
			// add listener to complete update thread
			for ( int i = 0; i < taskList.length; i++ ) {
				taskList[i].addPropertyChangeListener( new taskPropertyChange( i ) {
					// indeterminate state switch and on thread
					// completion event.
					boolean bIndeterminateState = true;
					// is Logs shown?
					boolean isLogVisible = false;

					@Override
					public void propertyChange( PropertyChangeEvent evt ) {
						// Events are told apart by property name: the jTask completion, text and
						// log names, and the progress property, which carries an Integer.
						if ( evt.getPropertyName().equals( jTask.sUpdateComplete ) ) {
							// log messages were shown - task finished with errors
							if ( isLogVisible ) {
								progressbarList[ iTaskIndex ].setIndeterminate( false );
								iThreadStatus[ iTaskIndex ] = 1;
							} else {
								// set mark that operation
								// completed
								iThreadStatus[ iTaskIndex ] = 2;
							}
							boolean bErrors = false;
							boolean bAllCompleted = true;
							// The scan stops at the first running task, so bErrors is read only
							// when bAllCompleted stays true and every slot was checked.
							synchronized ( iThreadStatus ) {
								for ( int i = 0; i < taskList.length; i++ ) {
									// There are not complete
									// task threads
									if ( iThreadStatus[i] == 0 ) {
										bAllCompleted = false;
										break;
									}
									// catch that there are
									// errors in execution
									if ( iThreadStatus[i] == 1 ) {
										bErrors = true;
									}
								}
							}
							// when all threads are complete -
							// check is it errors?
							if ( bAllCompleted ) {
								// if there is no errors
								// execution -hide dialog
								if ( !bErrors ) {
									staticDialog.setVisible( false );
									staticDialog.dispose();
								} else {
									// There are errors and we
									// are showing execution logs
									processLabel.setText( "Process complete." );
									cancelButton.setText( "Close" );
									cancelButton.setEnabled( true );
								}
							}
						} else {
							if ( evt.getPropertyName().equals( jTask.sUpdateText ) ) {
								processLabel.setText( (String) evt.getNewValue() );
							} else {
								if ( evt.getPropertyName().equals( jTask.sUpdateLog ) ) {
									if ( !isLogVisible ) {
										jListScroll.setVisible( true );
										isLogVisible = true;
										// pack() runs once per listener, on that task's first log
										// entry, so the newly visible list gets room in the
										// dialog.
										staticDialog.pack();
									}
									listModel.addElement( evt.getNewValue() );
									logList.ensureIndexIsVisible( listModel.getSize() - 1 );
								} else {
									if ( evt.getPropertyName().equals( "progress" ) ) {
										int progress = (Integer) evt.getNewValue();
										// remove indeterminate
										// state on first progress update
										if ( bIndeterminateState ) {
											progressbarList[ iTaskIndex ].setIndeterminate( false );
											progressbarList[ iTaskIndex ].setStringPainted( true );
											bIndeterminateState = false;
										}
										// put new progress value
										progressbarList[ iTaskIndex ].setValue( progress );
									}
								}
							}
						}
					}
				} );
			}
			// run threads execution
			for ( int i = 0; i < taskList.length; i++ ) {
				try {
					// Tasks start before the modal dialog is shown because setVisible(true) blocks
					// until the dialog is hidden; a task whose execute throws is skipped and the
					// rest still start.
					taskList[i].execute();
				} catch ( Exception ex ) {
					continue;
				}
			}
			staticDialog.setVisible( true );
			// read threads execution result
			for ( int i = 0; i < taskList.length; i++ ) {
				// This runs only after the dialog closes; the first task returning false stops the
				// scan, and any exception here or during setup makes the result false.
				if ( taskList[i].get() == false ) {
					bResult = false;
					break;
				}
			}
		} catch ( Exception ex ) {
			bResult = false;
		}
		return bResult;
	}

	public static boolean execute( final jTask taskThread, JFrame parent ) {
		// A null task returns false without building or showing a dialog.
		if ( taskThread == null ) {
			return false;
		}
		return execute( new jTask[]{ taskThread }, parent );
	}

	private static abstract class taskPropertyChange implements PropertyChangeListener {
		/**
		 * Fixed index given to each anonymous listener so it updates the right progress bar and
		 * status slot.
		 */
		protected final int iTaskIndex;

		public taskPropertyChange( int index ) {
			iTaskIndex = index;
		}
	}
}
