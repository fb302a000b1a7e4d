/*
 * A modal dialog lets the user paste a query, run it through jRCSBSearch, and then pick Add,
 * Remove or Close. actionPerformed drives the flow: Search hands a jRCSBSearchTask to jTaskWorker,
 * the task writes the shared sResult field, and the status label and Add button are then set from
 * that list. Add and Remove record a choice in iResult and dispose the dialog. Close discards
 * sResult and leaves iResult at iSearchCancel. Callers call showDialog, which blocks because the
 * dialog is modal, then read the returned choice and getResults.
 */
package beltenix;

import engine.jTask;
import engine.jTaskWorker;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;

import parser.jRCSBSearch;

/**
 * Class that enables the user to search for proteins in RCSB
 */
public class jRCSBSearchDlg extends JDialog implements ActionListener {

    private final JToolBar jToolbar =new JToolBar();
    private final JTextArea jTextSearch=new JTextArea();
    private final JScrollPane jTextScroll=new JScrollPane(jTextSearch);
    private final JButton jButtonClose=new JButton("Close");
    private final JButton jButtonAdd=new JButton("Add");
    private final JButton jButtonRemove=new JButton("Remove");
    private final JButton jButtonSearch=new JButton("Search");
    private final JLabel jLabelStatus=new JLabel("no data");
    private final JLabel jLabelRCSB=new JLabel("<html><a href=\"\">Open RCSB website</a> and paste below your query</html>");
    /**
     * Holds the list from the last search that did not throw; it is null before any search and is
     * set back to null by Close.
     */
    private ArrayList<String> sResult=null;
    /**
     * Starts as iSearchCancel, so hiding the dialog through Close or the window's close button
     * makes showDialog report a cancel.
     */
    private result iResult=result.iSearchCancel;

    public enum result
    {
        iSearchCancel,
        iSearchAdd,
        iSearchRemove,
    }

    /**
     * Constructor
     */
    public jRCSBSearchDlg() {
        // A null owner with modal set to true makes setVisible(true) in showDialog block until an
        // action handler hides the dialog.
        super((Frame) null, true);
        initUI();
    }

    /**
     * Initializes the UI
     */
    private void initUI() {
        setTitle("Query RCSB");
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Dimension frameSize = new Dimension(400, 320);
        setSize(frameSize);
        // Centres the 400x320 window: on a 1920x1080 screen it is placed at (760, 380).
        setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        final GroupLayout panelLayout = new GroupLayout(getContentPane());
        setLayout(panelLayout);
        panelLayout.setAutoCreateGaps(true);
        panelLayout.setAutoCreateContainerGaps(true);

        jButtonSearch.addActionListener(this);
        jButtonClose.addActionListener(this);
        jButtonAdd.addActionListener(this);
        jButtonRemove.addActionListener(this);
        
        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabelRCSB)
                .addComponent(jTextScroll)
                .addComponent(jToolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(panelLayout.createSequentialGroup()
                    .addComponent(jButtonAdd)
                    .addComponent(jButtonRemove)
                    .addComponent(jButtonClose)
                )
        );
        panelLayout.setVerticalGroup(
                panelLayout.createSequentialGroup()
                .addComponent(jLabelRCSB)
                .addComponent(jTextScroll)
                .addComponent(jToolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButtonAdd)
                    .addComponent(jButtonRemove)
                    .addComponent(jButtonClose)
                )
        );

        // Add stays disabled until a search returns at least one entry.
        jButtonAdd.setEnabled(false);
        jToolbar.add(jButtonSearch);
        jToolbar.addSeparator();
        jToolbar.add(jLabelStatus);
        jToolbar.setFloatable(false);
        jLabelRCSB.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jLabelRCSB.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                openURL("http://www.rcsb.org/pdb/search/advSearch.do");
            }
        });
    }

    /**
     * Return the result
     * @return 
     */
    public ArrayList<String> getResults() {
        return sResult; 
    }

    /**
     * Shows the dialog as it is modal
     * @return 
     */
    public result showDialog() {
        // Returns only after the dialog is hidden, so iResult already holds the user's choice.
        setVisible(true);
        return iResult;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object o=e.getSource();
        if(o.equals(jButtonSearch)) {
            final String sQuery=jTextSearch.getText();
            // An empty query runs no search and leaves the status text and Add button as they
            // were.
            if(sQuery.isEmpty()) {
                return;
            }
            String sStatus="";
            // A false return from the worker is shown as a failed query; otherwise the status
            // comes from sResult.
            boolean bResult=jTaskWorker.execute(new jRCSBSearchTask(sQuery));
            if(!bResult)
            {
                sStatus="Something went wrong with your query";
            }
            else
            {
                // A list with 3 entries gives "3 results!"; a null or empty list gives "No data".
                sStatus=sResult!=null && ! sResult.isEmpty()?""+sResult.size()+" results!":"No data";
            }
            jButtonAdd.setEnabled(sResult!=null && ! sResult.isEmpty());
            jLabelStatus.setText(sStatus);
        }
        else if(o.equals(jButtonAdd))
        {
            iResult=result.iSearchAdd;
            // Remove does not need a prior search, so getResults may return null after
            // iSearchRemove.
            setVisible(false);
            dispose();
        }
        else if(o.equals(jButtonRemove))
        {
            iResult=result.iSearchRemove;
            setVisible(false);
            dispose();
        }
        else if(o.equals(jButtonClose))
        {
            // Close clears and drops the list, so getResults returns null afterwards; iResult
            // keeps its current value.
            if(sResult!=null)
            {
                sResult.clear();
            }
            sResult=null;
            setVisible(false);
            dispose();
        }
    }

    /**
     * Opens the given URL into the default browser
     * @param sURL
     */
    private void openURL(final String sURL) {
        // Does nothing when the desktop API or its browse action is unavailable.
        final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(new URI(sURL));
            } catch (final Exception ex) {
            }
            return;
        }
    }

    /**
     * Runs the query for actionPerformed and stores the list straight into the outer dialog's
     * sResult.
     */
    private class jRCSBSearchTask extends jTask
    {
        private final String sQuery;
        public jRCSBSearchTask(final String sQuery)
        {
            this.sQuery=sQuery;
        }

        @Override
        protected boolean execute(SwingWorker<Boolean, Void> worker) {
            boolean bResult=true;
            try {
                // If search throws, this assignment never happens, so sResult keeps the list from
                // any earlier search and execute returns false.
                sResult=jRCSBSearch.search(sQuery);
            } catch (Exception ex) {
                Logger.getLogger(jRCSBSearchDlg.class.getName()).log(Level.SEVERE, null, ex);
                bResult=false;
            }
            return bResult;
        }
    }
}
