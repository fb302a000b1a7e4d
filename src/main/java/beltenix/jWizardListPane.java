/*
 * Wizard pane where the user builds the list of PDB entries to process, held in the item list read
 * from the parent frame's option map. Every toolbar button is routed to actionPerformed, which
 * edits that list directly. The list can be filled from an RCSB search dialog, a CSV import or
 * local .pdb files, and trimmed by removing, clearing or random pruning. After each edit,
 * updatePDBList rebuilds the table from the list and updateToolbar sets which buttons are enabled.
 * updatePane re-reads the list because loading saved settings replaces the whole option map.
 * paneNext refuses to leave the pane while the list is empty.
 */
package beltenix;

import engine.JPDBItemList;
import engine.JBeltenixOptions;
import engine.jTask;
import engine.jTaskWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class jWizardListPane extends jWizardBase implements ActionListener {
	
	/**
	 * Column headers; the second column tells local files apart from RCSB entries.
	 */
	private final String[] sTableColumns = { "PDB ID", "Type" };	
	/**
	 * importData splits on this separator and exportData joins with it, so an exported file can be
	 * imported again.
	 */
	private final String sCSVSeparator = ",";
	
	private final JToolBar jToolbar = new JToolBar(); 
	private final JButton jButtonOpen = new JButton(JBeltenix.getResource(15).icon);
	private final JButton jButtonSearch = new JButton(JBeltenix.getResource(5).icon);
	private final JButton jButtonImport = new JButton(JBeltenix.getResource(11).icon);
	private final JButton jButtonExport = new JButton(JBeltenix.getResource(6).icon);
	private final JButton jButtonAdd = new JButton(JBeltenix.getResource(10).icon);
	private final JButton jButtonRemove  = new JButton(JBeltenix.getResource(9).icon);
	private final JButton jButtonPrune  = new JButton(JBeltenix.getResource(12).icon);
	private final JButton jButtonClear  = new JButton("Clear");
	
	private final jTablePro jTablePDB = new jTablePro(sTableColumns);
	private final JScrollPane jScrollPDB= new JScrollPane(jTablePDB);
	private final DefaultTableModel jTableModel = jTablePDB.getTableModel();
	
	private final JLabel jLabelPDBs  = new JLabel("no data");
	private final JLabel jLabelPrune  = new JLabel("Prune data:");
	private final JSpinner jTextPrune  = new JSpinner();
	
	/**
	 * Source of the random indices that pruning deletes.
	 */
	protected final Random randomEngine = new Random();
    
	/**
	 * The list every toolbar action edits; the table is only a view rebuilt from it.
	 */
	private JPDBItemList iPDBList = null;
		
	public jWizardListPane(jMainFrame iParent){	
		super("Please select a list of PDB input data", iParent);
		
		/* Get user options */
		iPDBList = iParent.iOptionMap.getItemList();
		
		initUI(); 
	}

	private void initUI(){
		/* Init toolbar*/
		jToolbar.setFloatable(false);
		jButtonOpen.setToolTipText("Load previous saved settings");
		jButtonSearch.setToolTipText("Advanced RCSB query");
		jButtonImport.setToolTipText("Import PDB ID from CSV");
		jButtonExport.setToolTipText("Export PDB ID list to CSV");
		jButtonPrune.setToolTipText("Randomly prune PDB ID list");		
		jButtonAdd.setToolTipText("Add one or more PDB from file");
		jButtonRemove.setToolTipText("Remove selected PDBs");
		jButtonClear.setToolTipText("Clear PDB list");
		jButtonOpen.addActionListener(this);
		jButtonSearch.addActionListener(this);
		jButtonImport.addActionListener(this);
		jButtonExport.addActionListener(this);
		jButtonPrune.addActionListener(this);
		jButtonAdd.addActionListener(this);
		jButtonRemove.addActionListener(this);
		jButtonClear.addActionListener(this);
		
		/* For Development build only */
		if(JBeltenix.isDevelop()){
			jToolbar.add(jButtonOpen);
			jToolbar.addSeparator();
		}
		
		jToolbar.add(jButtonSearch);
		jToolbar.add(jButtonImport);
		jToolbar.add(jButtonExport);
		jToolbar.add(jButtonPrune);
		jToolbar.addSeparator();
		jToolbar.add(jButtonAdd);
		jToolbar.add(jButtonRemove);
		jToolbar.add(jButtonClear);
		jToolbar.addSeparator();
		jToolbar.add(jLabelPDBs);	
		jLabelPDBs.setEnabled(false);
		
		/* Pane Layout */
		GroupLayout panelLayout = new GroupLayout(this);
		setLayout(panelLayout);

		panelLayout.setAutoCreateGaps(true);
		panelLayout.setAutoCreateContainerGaps(true);
		panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jToolbar)
				.addComponent(jScrollPDB));
		panelLayout.setVerticalGroup(panelLayout.createSequentialGroup()
				.addComponent(jToolbar)
				.addComponent(jScrollPDB));
	
		/* Listen for list selection event */
		jTablePDB.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// A selection change is what enables or disables Remove.
				updateToolbar();
			}
		});
		
		// Sets the starting button state; with an empty list, Export, Prune and Clear start
		// disabled.
		updateToolbar();
	}
	
	/**
	 * Export, Prune and Clear need at least one list item, and Remove needs at least one selected
	 * row; Search, Import, Add and Open are never disabled here.
	 */
	private void updateToolbar(){
		boolean bDataPresent = !iPDBList.isEmpty();
		boolean bDataSelected = jTablePDB.getSelectedRowCount() != 0;
		
		jButtonExport.setEnabled(bDataPresent);
		jButtonPrune.setEnabled(bDataPresent);
		jButtonRemove.setEnabled(bDataSelected);
		jButtonClear.setEnabled(bDataPresent);
	}
	
	private void updatePDBList(){
		
		/* Clear previous data */
		jTableModel.setRowCount(0);
		
		/* Insert data */
		Object[] data = new Object[2];
		// Table row i is written from list item i, so Remove can use selected row numbers as list
		// positions.
		for(int i = 0; i < iPDBList.size(); i++){
			JPDBItemList.JPDBItem thisItem = iPDBList.get(i);		
			data[0] = thisItem.sPDBID;
			data[1] = thisItem.isLocal ? "Local file" : "RCSB Item";
			jTableModel.addRow(data);
			jTableModel.fireTableRowsInserted(i, i);
		}		
			
		/* Update text */
		String sLabel = "no data";
		if(!iPDBList.isEmpty()){
			// For example, a list of 3 items gives "3 selected PDBs.".
			sLabel = iPDBList.size() + " selected PDBs.";
		}
		jLabelPDBs.setText(sLabel);		
				
		updateToolbar();
	}
	
	@Override
	protected boolean panePrevious() {
		/* There is no previous */
		return false;
	}
	
	@Override
	protected boolean paneNext() {
	    // Advancing is blocked with a message until the list holds at least one item.
	    if (iPDBList.isEmpty()) {
	    	JOptionPane.showMessageDialog(null, 
	    			"Please, insert at least one PDB.", "Error",JOptionPane.INFORMATION_MESSAGE);
	    	return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Open replaces iParent.iOptionMap with a freshly loaded object, so the list reference kept
	 * here would otherwise point at the old list.
	 */
	@Override
	protected void updatePane(){
		/* Get options */
		iPDBList = iParent.iOptionMap.getItemList();
		
		/* Update list */
		updatePDBList();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		Object o = e.getSource();
		if(o == jButtonOpen) {
			JFileChooser importOpen = new JFileChooser();
			importOpen.setAcceptAllFileFilterUsed(false);
	        importOpen.addChoosableFileFilter(new FileNameExtensionFilter("XML file", "xml"));
	        if(importOpen.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
	                return;
	        } 
	        final File xmlFile = importOpen.getSelectedFile();	
	        
	        // The returned boolean is the task's result: false when loadXML gives null, in which
	        // case the option map is left unchanged.
	        boolean bResult = jTaskWorker.execute(new jTask() {
				@Override
				protected boolean execute(SwingWorker<Boolean, Void> worker) {
					setText("Loading previous settings..");
					JBeltenixOptions iOption = JBeltenixOptions.loadXML(xmlFile);
					if(iOption == null){
						return false;
					}
					
					// Replaces the whole option map; this pane's iPDBList stays stale until
					// updatePanels refreshes the panes.
					iParent.iOptionMap = iOption;
					return true;
				}
			}, iParent);
	        
	        if(!bResult){
				JOptionPane.showMessageDialog(null, 
        				"Unable to load previous settings!", "Error", JOptionPane.INFORMATION_MESSAGE);
	    	    return;
	        }
	        
	        /* Apply loaded settings and jump to summary pane */
	        iParent.updatePanels();
	        // The summary pane is only reached after updatePanels, so it shows the loaded
	        // settings.
	        iParent.jumpToPane("Summary");
	       
		}else if(o == jButtonSearch) { 
			jRCSBSearchDlg pdbSearch = new jRCSBSearchDlg();
			jRCSBSearchDlg.result iResult = pdbSearch.showDialog();
			// Cancelling returns before the shared updateToolbar call at the end.
			if(iResult == jRCSBSearchDlg.result.iSearchCancel){
				return;
			}			
			// Any other non-cancel result removes the returned IDs. In that case a new item is
			// passed to remove, so which entries match depends on how the list compares items.
			boolean bAddResults = (iResult == jRCSBSearchDlg.result.iSearchAdd);
			
			/* Read results */
			ArrayList<String> sResult = pdbSearch.getResults();
			for(int i = 0; i < sResult.size(); i++){
				JPDBItemList.JPDBItem iNewItem = new JPDBItemList.JPDBItem();
				// Search results are remote entries, so no file path is set.
				iNewItem.isLocal = false;
				iNewItem.sPDBID = sResult.get(i);
				if(bAddResults){
					iPDBList.add(iNewItem);
				}else{
					iPDBList.remove(iNewItem);
				}
								
			}
			updatePDBList();
			
		}else if(o == jButtonImport) {
			JFileChooser importOpen = new JFileChooser();
			importOpen.setAcceptAllFileFilterUsed(false);
	        importOpen.addChoosableFileFilter(new FileNameExtensionFilter("CSV file", "csv"));
	        if(importOpen.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
	                return;
	        } 
	        File dbFile = importOpen.getSelectedFile();
	        String sFilePath = dbFile.getAbsolutePath();
	        
	        /* Import data */
	        if(!importData(sFilePath)){
	        	// importData adds lines as it reads them, so lines before a bad one stay in the
	        	// list; the table is refreshed in either case.
	        	JOptionPane.showMessageDialog(null, 
	        			"Unable to import the whole list!", "Error", JOptionPane.ERROR_MESSAGE);
	        }
	        updatePDBList();
	        
	    }else if(o == jButtonAdd){
	    	 JFileChooser fileOpen = new JFileChooser();
	    	 fileOpen.setMultiSelectionEnabled(true);
	    	 // Only a filter is set; the all-files filter stays available, so files without a .pdb
	    	 // extension can be added too.
	    	 fileOpen.setFileFilter(new FileNameExtensionFilter("PDB file", "pdb"));
	         if(fileOpen.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
	                 return;
	         } 
	        
	         File[] fSelected = fileOpen.getSelectedFiles();
	         for(int i = 0; i < fSelected.length; i++){
	        	 JPDBItemList.JPDBItem iNewItem = new JPDBItemList.JPDBItem();
	        	 
	        	 String sPDBName = fSelected[i].getName(); 
	        	 iNewItem.isLocal = true;
	        	 iNewItem.sPDBPath = fSelected[i].getAbsolutePath();
	        	 // The ID is the name up to its first dot, so "1abc.ent.pdb" gives "1abc"; a name
	        	 // with no dot is taken whole.
	        	 iNewItem.sPDBID = sPDBName.indexOf(".") == -1 ? sPDBName : sPDBName.substring(0, sPDBName.indexOf("."));
	        	 iPDBList.add(iNewItem);
	         }

	         updatePDBList();
	        
	    }else if(o == jButtonRemove){
	    	int[] iSelected = jTablePDB.getSelectedRows();
	    	if(iSelected == null){  return;  }
	    	
	    	// Removes from the highest index down so earlier positions don't shift. With rows 1
	    	// and 3 selected, removing 3 first leaves 1 valid. Going forward, removing 1 would
	    	// move the old row 3 to position 2.
	    	for(int i = iSelected.length - 1; i >= 0; i--){
	    		iPDBList.remove(iSelected[i]);
	    	}
	    	updatePDBList();
	    	
		} else if (o == jButtonClear){
			iPDBList.clear();
			updatePDBList();
			
		} else if (o == jButtonPrune) {
			if(iPDBList.isEmpty()){
				JOptionPane.showMessageDialog(null, 
	        			"No objects to prune.", "Error", JOptionPane.INFORMATION_MESSAGE);
	        	return;
			}
			
			/* Build message */
			Object[] jOptions = { jLabelPrune, jTextPrune };

			/* Init prune */
			jTextPrune.setModel(new SpinnerNumberModel(50, 1, 99, 1));
			
			/* Execute dlg */
			int iResult = JOptionPane.showConfirmDialog(null, jOptions, "Prune dataset (%)", 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any result other than OK leaves the list untouched.
			if(iResult != JOptionPane.OK_OPTION){ return; }
			
			/* Read parameter */
			int iPercent = (Integer)jTextPrune.getValue();
			// Integer division truncates. 50% of 7 items gives 350/100 = 3 removals, and 99% of a
			// single item gives 0, so the spinner's 1–99 range never empties the list.
			int iRemoveNumber = iPercent*iPDBList.size()/100;
			
			/* Remove pdb */
			for(int i = 0; i < iRemoveNumber; i++){
				// The bound is the current size after earlier removals, so each index is in range
				// and no item is picked twice.
				int iRemoveIndex = randomEngine.nextInt(iPDBList.size());
				iPDBList.remove(iRemoveIndex);
			}
			updatePDBList();
		
		} else if (o == jButtonExport) {
			JFileChooser exportSave = new JFileChooser();
			exportSave.setAcceptAllFileFilterUsed(false);
			exportSave.addChoosableFileFilter(new FileNameExtensionFilter("CSV file", "csv"));

			// The chosen path is used as given; no .csv extension is appended.
			if(exportSave.showSaveDialog(this) != JFileChooser.APPROVE_OPTION){ return; }
			File dbFile = exportSave.getSelectedFile();
			String sFilePath = dbFile.getAbsolutePath();
			
			/* Export data */
			if(!exportData(sFilePath)){
				JOptionPane.showMessageDialog(null, 
	        			"Unable to export the list!", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// Runs after every branch that did not return early.
		updateToolbar();
	}
		
	/* Open external file list */
	private boolean importData(String sPath){
		
		// Each line must hold an ID and a path, for example "1abc,null" for an RCSB entry or
		// "1abc,/data/1abc.pdb" for a local file.
		if(sPath == null || sPath.isEmpty()){
			return false;
		}
		
		boolean bResult = true;
		BufferedReader buffer = null;
	    try{
	    	/* Open CSV */
			buffer = new BufferedReader(new FileReader(sPath));
			String strLine;

		 	while ((strLine = buffer.readLine()) != null) {
		 		String[] sLine = strLine.split(sCSVSeparator);
		 		// A line with fewer than two fields, including an empty line, stops reading the
		 		// rest of the file and makes the result false.
		 		if(sLine == null || sLine.length < 2){
		 			throw new Exception("Invalid format!");
		 		}
		 		
		 		JPDBItemList.JPDBItem iNewItem = new JPDBItemList.JPDBItem();		 		
		 		iNewItem.sPDBID = sLine[0];				
				// Only the literal "null" marks a remote entry; that string is still stored as the
				// path.
				iNewItem.isLocal = !sLine[1].equals("null");
				iNewItem.sPDBPath = sLine[1];
				iPDBList.add(iNewItem);
		 	}
		}catch(Exception e){
			bResult = false;
		}
	    finally{
	    	try{
				// Close errors are ignored, so the result reflects only the reading.
				if(buffer != null){ buffer.close(); }
			}catch (IOException ex){  }
	    } 
		
	 	return bResult;
    }
	
	/* Write external file list */
	private boolean exportData(String sPath){
		
		if(sPath == null || sPath.isEmpty()){
			return false;
		}
		
		boolean bResult = true;
		BufferedWriter buffer = null;
	    try{
	    	/* Export CSV */	
			buffer = new BufferedWriter(new FileWriter(sPath));		
			// Writes one line per item: the ID, the separator, then the path for local items or
			// "null" for remote ones, matching what importData reads. FileWriter replaces any
			// existing file content.
			for(int i = 0; i < iPDBList.size(); i++){
				JPDBItemList.JPDBItem iItem = iPDBList.get(i);
				// Null items are skipped rather than written.
				if(iItem != null){
					String sExport = iItem.sPDBID + sCSVSeparator;
					sExport += iItem.isLocal ? iItem.sPDBPath : "null";
					buffer.write(sExport);
					buffer.newLine();
				}
			}
		}catch(Exception e){
			bResult = false;
		}
	    finally{
	    	try{
				// Buffered text is only written out on flush and close, so a failure here also
				// reports false.
				if(buffer != null){ buffer.flush(); buffer.close(); }
			}catch (IOException ex){ bResult = false; }
	    } 
	    
	 	return bResult;
    }
	
}
