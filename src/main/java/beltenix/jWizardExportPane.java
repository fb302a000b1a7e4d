/*
 * A wizard page collects export options: the target directory and folder name, whether to exclude
 * alternative locations, whether to export PDB fragments, and which atoms to export. It moves
 * these options to and from iParent.iOptionMap. updatePane loads the stored options into the
 * widgets, falling back to the current field text or to defaults, and rebuilds the custom-atom
 * list from jAtom.values(). paneNext checks the two text fields and writes five options back, with
 * prepareBitmask turning the checked atoms into a jAtomBitmask. Listeners enable the two combo
 * boxes according to the checkbox and the All/Custom choice, and the browse button fills the
 * directory field.
 */
package beltenix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import parser.jPDBAtom;
import parser.jPDBAtom.jAtomBitmask;
import parser.jPDBAtom.jAtomBitmask.jAtom;

public class jWizardExportPane extends jWizardBase implements ActionListener{
    private final JLabel jLabelDir=new JLabel("Directory:");
    private final JLabel jLabelFolder=new JLabel("Folder:");
    private final JSeparator jSeparatorOptions=new JSeparator();
    private final JTextField jTextPath=new JTextField();
    private final JTextField jTextFolder=new JTextField();
    private final JButton jButtonBrowse=new JButton("...");
    /**
     * Index 0 ("All") means no bitmask is built, and index 1 ("Custom") means the checked entries
     * are used; the code tests only for index 0.
     */
    private final String[] sAtoms=new String[] { "All", "Custom"};
    private final JLabel jLabelCustomAtoms=new JLabel("Custom Atoms:");
    private final JLabel jLabelAtoms=new JLabel("Export Atoms:");
    private final JComboBox jComboAtoms=new JComboBox<String>(sAtoms);
    /**
     * Holds one checkable entry per jAtom, with the jAtom as its item object; updatePane fills it
     * and prepareBitmask reads it.
     */
    private final jComboCheck jComboCustomAtoms=new jComboCheck();
    private final JCheckBox jCheckExportPDB=new JCheckBox("Export PDB fragments");
    private final JCheckBox jCheckExcludeAltLoc=new JCheckBox("Exclude Alternative Locations");

    /**
     * Constructor
     * @param iParent 
     */
    public jWizardExportPane(final jMainFrame iParent) {
        super("Choose your export options", iParent);
        initUI();
    }

    /**
     * Initialises the UI
     */
    private void initUI() {
        jButtonBrowse.addActionListener(this);
        // The JVM working directory is the first default; updatePane replaces it once ExportDir
        // has been stored.
        jTextPath.setText(System.getProperty("user.dir"));
        // The folder name is "Results_" followed by a yyyyMMdd_HHmmss time stamp, so pages built
        // in different seconds suggest different folders.
        final String sTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        final String sFolder = "Results_" + sTimeStamp;
                
        jTextFolder.setText(sFolder);
        
        final GroupLayout panelLayout = new GroupLayout(this);
        setLayout(panelLayout);
        panelLayout.setAutoCreateGaps(true);
        panelLayout.setAutoCreateContainerGaps(true);


        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelDir)
                    .addComponent(jLabelFolder))
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(jTextPath)
                        .addComponent(jButtonBrowse))
                    .addComponent(jTextFolder)))
            .addComponent(jSeparatorOptions)
            .addComponent(jCheckExcludeAltLoc)
            .addComponent(jCheckExportPDB)
            .addGroup(panelLayout.createSequentialGroup()
                .addComponent(jLabelAtoms)
                .addComponent(jComboAtoms)
            )
            .addGroup(panelLayout.createSequentialGroup()
                .addComponent(jLabelCustomAtoms)
                .addComponent(jComboCustomAtoms)
            )
        );
        panelLayout.setVerticalGroup(
            panelLayout.createSequentialGroup()
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabelDir)
                .addComponent(jTextPath)
                .addComponent(jButtonBrowse))
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabelFolder)
                .addComponent(jTextFolder))
            .addComponent(jSeparatorOptions)
            .addComponent(jCheckExcludeAltLoc)
            .addComponent(jCheckExportPDB)
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabelAtoms)
                .addComponent(jComboAtoms)
            )
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabelCustomAtoms)
                .addComponent(jComboCustomAtoms)
            )
        );
        // Linking heights keeps each label the same height as its field or combo, so the rows line
        // up.
        panelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { jTextPath, jLabelDir });
        panelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { jTextFolder, jLabelFolder });
        panelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { jLabelAtoms, jComboAtoms });
        panelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { jLabelCustomAtoms, jComboCustomAtoms });

        jCheckExportPDB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final boolean bCheck=jCheckExportPDB.isSelected();
                jComboAtoms.setEnabled(bCheck);
                final int iAtomsSelected=jComboAtoms.getSelectedIndex();
                // The custom list is enabled only when fragments are exported and "Custom" (a
                // non-zero index) is selected.
                jComboCustomAtoms.setEnabled(bCheck && iAtomsSelected!=0);
            }
        });

        jComboAtoms.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Only SELECTED is handled; the DESELECTED event fired for the previous item is
                // ignored, so the state is set once per change.
                switch(e.getStateChange())
                {
                    case ItemEvent.SELECTED:
                    {
                        final int iSelected=jComboAtoms.getSelectedIndex();
                        jComboCustomAtoms.setEnabled(iSelected!=0);
                        break;
                    }
                }
            }
        });

        // The text set above serves as the fallback for ExportDir and ExportFolder when the option
        // map does not hold them yet.
        updatePane();
    }

    /**
     * Returns null for "All", and also for "Custom" with nothing checked, because the bitmask is
     * only created when the first checked entry is found; with two entries checked, it returns a
     * bitmask with those two atoms enabled.
     */
    private jPDBAtom.jAtomBitmask prepareBitmask() {
        jPDBAtom.jAtomBitmask iBitmask=null;
        if(jComboAtoms.getSelectedIndex()==0)
        {
            return null;
        }
        for(int i = 0 ; i < jComboCustomAtoms.getItemCount() ; ++i){
            final boolean bChecked=jComboCustomAtoms.isSelected(i);
            if(bChecked){
                if(iBitmask==null)
                {
                    iBitmask=new jPDBAtom.jAtomBitmask();
                }
                final jAtom iAtom=(jAtom)jComboCustomAtoms.getItemObject(i);
                iBitmask.enable(iAtom);
            }
        }
        return iBitmask;
    }

    @Override
    protected boolean panePrevious() {
        // Going back is always accepted and stores nothing from this page.
        return true;
    }

    @Override
    protected boolean paneNext() {
        final String sPath = jTextPath.getText();
        final String sFolder = jTextFolder.getText();
        // Both fields must be non-empty; otherwise the click is refused and no option is written.
        if(!sPath.isEmpty() && !sFolder.isEmpty())
        {
            // A separator is appended to the directory, so a path of "/data" on a Unix system is
            // stored as "/data/".
            final String sDirectory=sPath+File.separator;
            final boolean bExcludeAltLoc=jCheckExcludeAltLoc.isSelected();
            final boolean bExportPDBs=jCheckExportPDB.isSelected();
            final jAtomBitmask iBitmask=prepareBitmask();
            iParent.iOptionMap.setOption("ExcludeAltLoc", bExcludeAltLoc);
            iParent.iOptionMap.setOption("ExportPDBs", bExportPDBs);
            // Stores null when "All" is selected or when no custom atom is checked.
            iParent.iOptionMap.setOption("Bitmask", iBitmask);
            iParent.iOptionMap.setOption("ExportDir", sDirectory);
            iParent.iOptionMap.setOption("ExportFolder", sFolder);
            return true;
        }
        return false;
    }

   @Override
    protected void updatePane() {
        // Each getOption default is the current widget value or a constant, so options that were
        // never stored leave the constructor's defaults in place.
        final String sDirectory=iParent.iOptionMap.getOption("ExportDir",jTextPath.getText());
        
        final String sFolder=iParent.iOptionMap.getOption("ExportFolder",jTextFolder.getText());
        // Both checkboxes default to checked when no option has been stored.
        final boolean bExcludeAltLoc=iParent.iOptionMap.getOption("ExcludeAltLoc",true);
        final boolean bExportPDB=iParent.iOptionMap.getOption("ExportPDBs",true);
        final jAtomBitmask iBitmask=iParent.iOptionMap.getOption("Bitmask",null);
        jTextPath.setText(sDirectory);
        jTextFolder.setText(sFolder);
        jCheckExcludeAltLoc.setSelected(bExcludeAltLoc);
        jCheckExportPDB.setSelected(bExportPDB);
        
        jComboAtoms.setEnabled(bExportPDB);
        // A stored bitmask selects "Custom" and enables its list; without one, "All" is selected.
        jComboCustomAtoms.setEnabled(iBitmask!=null);
        jComboAtoms.setSelectedIndex(iBitmask!=null?1:0);
        // The list is rebuilt on every call, with one entry per jAtom in enum order and labelled
        // by name(), so its checks match the stored bitmask.
        jComboCustomAtoms.removeAllItems();
        final jAtom[] values = jAtom.values();
        for(int i = 0; i < values.length; i++){
            final boolean bChecked=iBitmask==null?false:iBitmask.isEnable(values[i]);
            jComboCustomAtoms.addItem(values[i].name(), values[i],bChecked);
        }
        
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Object o=e.getSource();
        if(o.equals(jButtonBrowse)) {
            final JFileChooser directorySave=new JFileChooser();
            directorySave.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Cancelling or closing the chooser leaves the directory field unchanged.
            final int retval = directorySave.showSaveDialog(this);
            if (retval != JFileChooser.APPROVE_OPTION) {
                    return;
            }
            final File dbFile = directorySave.getSelectedFile();
            // The absolute path of the chosen directory goes into the field; the separator is
            // added later in paneNext.
            final String sFilePath=dbFile.getAbsolutePath();
            jTextPath.setText(sFilePath);
        }

    }
}
