/*
 * Wizard page where the user picks which secondary-structure types to export, whether PDB or DSSP
 * assignment is used, and a list of named regular expressions for custom export. updatePane copies
 * the option map into the widgets. paneNext writes the widgets back under the keys "UseDSSP",
 * "ExportStructure" plus a type name, and "CustomExport". The regex list in iRegexList is the
 * single store behind the custom table: the button handler edits it, updateCustomList redraws the
 * table from it, and paneNext hands the same object to the option map. The two checkboxes switch
 * their panels on and off through updateUIStatus.
 */
package beltenix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import parser.jPDBRegex;
import parser.jPDBSStructure;

public class jWizardStructurePane extends jWizardBase implements ActionListener
{

    /**
     * Index 0 is PDB and index 1 is DSSP. paneNext treats index 1 as DSSP and updatePane maps the
     * UseDSSP option back to these indexes, so the order must stay.
     */
    private final String sSSModel[] = {"PDB", "DSSP"};

    //Label
    private final JLabel jLabelSSModel = new JLabel("Secondary structure:");
    private final JLabel jLabelStructureExport = new JLabel("Export Structures:");

    private final JComboBox jComboSSModel = new JComboBox(sSSModel);
    //multi selection
    private final jComboCheck jComboStructureExport = new jComboCheck();
    /**
     * Uses the same resource icon (13) as the custom edit button.
     */
    private final JButton jButtonInvertSelection = new JButton(JBeltenix.getResource(13).icon);

    private final JPanel panelSSExportPane = new JPanel();

    //Custom
    private final JPanel panelCustomExportPane = new JPanel();
    private final JCheckBox jCheckExportStructure = new JCheckBox("Export secondary structure:");
    private final JCheckBox jCheckExportCustom = new JCheckBox("Export custom sequences");

    private final String [] sCustomColumns =  { "Name", "Regex" };

    private final JToolBar jToolExportCustom = new JToolBar();
    private final JButton jButtonCustomAdd = new JButton(JBeltenix.getResource(10).icon);
    private final JButton jButtonCustomEdit = new JButton(JBeltenix.getResource(13).icon);
    private final JButton jButtonCustomRemove = new JButton(JBeltenix.getResource(9).icon);
    private final JButton jButtonCustomClear = new JButton("Clear");
    private final jTablePro jTableCustom = new jTablePro(sCustomColumns);
    private final JScrollPane jScrollCustom = new JScrollPane(jTableCustom);
    /**
     * The model is fetched once here and then rewritten in full by updateCustomList whenever the
     * list changes.
     */
    private final DefaultTableModel jTableCustomModel = jTableCustom.getTableModel();

    /**
     * Kept as fields rather than made per dialog, so the last typed name and regex survive between
     * dialogs and pre-fill the next add.
     */
    private final JTextField jTextName = new JTextField();
    private final JTextField jTextRegex = new JTextField();

    /**
     * Replaced in updatePane by the stored list, or by a fresh empty list when none is stored, so
     * after construction it is not null.
     */
    private jPDBRegex iRegexList = null;

    /**
     * The list is created before initUI, which itself ends by calling updatePane and so loads the
     * stored list.
     */
    public jWizardStructurePane(jMainFrame iParent)
    {
        super("Choose primary and secondary data to export", iParent);

        iRegexList = new jPDBRegex();

        initUI();
    }

    /**
     * Builds two etched panels stacked under their checkboxes. The structure panel uses two
     * GroupLayout columns, with labels aligned right and the controls beside them. The custom
     * panel puts the toolbar above the table.
     */
    private void initUI()
    {
        panelSSExportPane.setBorder(BorderFactory.createEtchedBorder());

        final GroupLayout panelSSExportLayout = new GroupLayout(panelSSExportPane);
        panelSSExportPane.setLayout(panelSSExportLayout);

        panelSSExportLayout.setAutoCreateGaps(true);
        panelSSExportLayout.setAutoCreateContainerGaps(true);

        panelSSExportLayout.setHorizontalGroup(
        panelSSExportLayout.createSequentialGroup()
                .addGroup(
                    panelSSExportLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jLabelSSModel)
                        .addComponent(jLabelStructureExport)
                     )
                .addGroup(
                    panelSSExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jComboSSModel)
                        .addGroup(
                            panelSSExportLayout.createSequentialGroup()
                                .addComponent(jComboStructureExport)
                                .addComponent(jButtonInvertSelection)
                        )
                    )
            );

        panelSSExportLayout.setVerticalGroup(
            panelSSExportLayout.createSequentialGroup()
                .addGroup(
                    panelSSExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelSSModel)
                        .addComponent(jComboSSModel)
                    )
                .addGroup(
                    panelSSExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelStructureExport)
                        .addComponent(jComboStructureExport)
                        .addComponent(jButtonInvertSelection)
                )
            );

        // Chaining the third link to the combo gives the label, combo and invert button in that
        // row the same height.
        panelSSExportLayout.linkSize(SwingConstants.VERTICAL, jLabelSSModel, jComboSSModel);
        panelSSExportLayout.linkSize(SwingConstants.VERTICAL, jLabelStructureExport, jComboStructureExport);
        panelSSExportLayout.linkSize(SwingConstants.VERTICAL, jComboStructureExport, jButtonInvertSelection);

        // Not floatable, so the toolbar cannot be dragged out of the panel.
        jToolExportCustom.setFloatable(false);
        jButtonCustomAdd.addActionListener(this);
        jButtonCustomEdit.addActionListener(this);
        jButtonCustomRemove.addActionListener(this);
        jButtonCustomClear.addActionListener(this);
        jButtonInvertSelection.addActionListener(this);

        jButtonCustomAdd.setToolTipText("Add a regex");
        jButtonCustomRemove.setToolTipText("Remove selected regex");
        jButtonCustomEdit.setToolTipText("Edit selected regex");
        jButtonInvertSelection.setToolTipText("Invert secondary structure selection");
        jButtonCustomClear.setToolTipText("Clear regex list");

        jToolExportCustom.add(jButtonCustomAdd);
        jToolExportCustom.add(jButtonCustomEdit);
        jToolExportCustom.add(jButtonCustomRemove);
        jToolExportCustom.add(jButtonCustomClear);

        panelCustomExportPane.setBorder(BorderFactory.createEtchedBorder());

        final GroupLayout panelCustomExportLayout = new GroupLayout(panelCustomExportPane);
        panelCustomExportPane.setLayout(panelCustomExportLayout);

        panelCustomExportLayout.setAutoCreateGaps(true);
        panelCustomExportLayout.setAutoCreateContainerGaps(true);

        panelCustomExportLayout.setHorizontalGroup(
        panelCustomExportLayout.createParallelGroup()
                .addComponent(jToolExportCustom)
                .addComponent(jScrollCustom)
            );

        panelCustomExportLayout.setVerticalGroup(
            panelCustomExportLayout.createSequentialGroup()
                .addGroup(
                    panelCustomExportLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                )
                .addComponent(jToolExportCustom)
                .addGroup(
                    panelCustomExportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                )
                .addComponent(jScrollCustom)
            );

        // The vertical BoxLayout stacks each checkbox above its panel; LEFT_ALIGNMENT on the
        // checkboxes keeps them flush with the panels.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        jCheckExportStructure.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(jCheckExportStructure);
        add(panelSSExportPane);

        jCheckExportCustom.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(jCheckExportCustom);
        add(panelCustomExportPane);

        // Toggling a checkbox only changes which controls are enabled. Nothing is written to the
        // option map until paneNext.
        jCheckExportStructure.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateUIStatus();
            }
        });

        jCheckExportCustom.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateUIStatus();
            }
        });

        // updatePane first loads the stored options. The lines after it then override the
        // checkboxes and combos with defaults: structure export on, custom export off, every type
        // checked, PDB. Any stored regex list still shows in the table.
        updatePane();

        jCheckExportStructure.setSelected(true);
        jCheckExportCustom.setSelected(false);

        jComboStructureExport.checkAll(true);
        jComboSSModel.setSelectedIndex(0);

        // With single selection, the remove loop in actionPerformed sees at most one row.
        jTableCustom.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        updateUIStatus();
    }
    /**
     * Going back is always allowed and does not save this page.
     */
    @Override
    protected boolean panePrevious()
    {
        return true;
    }
    /**
     * Stores the page state and always lets the wizard advance. UseDSSP is true only when
     * structure export is on and index 1 is chosen. For example, DSSP chosen with export off
     * stores false. Each type key is stored as its check mark ANDed with the export checkbox, so
     * unchecking the box stores false for every type but keeps the marks in the combo.
     */
    @Override
    protected boolean paneNext()
    {
        boolean bUseDSSP = jComboSSModel.getSelectedIndex() == 1;
        final boolean bExportSStructure = jCheckExportStructure.isSelected();

        iParent.iOptionMap.setOption("UseDSSP", bExportSStructure ? bUseDSSP : false);

        for(int i = 0 ; i < jComboStructureExport.getItemCount() ; i++)
        {
            boolean bChecked =
                    jComboStructureExport.isSelected(i) &&
                    bExportSStructure;

            // The cast holds because updatePane adds each enum constant as the item object.
            jPDBSStructure.eStructureType iStructure = (jPDBSStructure.eStructureType) jComboStructureExport.getItemObject(i);
            iParent.iOptionMap.setOption( "ExportStructure" + iStructure.name(), bChecked);
        }

        final boolean bExportCustom = jCheckExportCustom.isSelected();
        // Storing null when custom export is off is how updatePane and the summary page later tell
        // that it was disabled.
        iParent.iOptionMap.setOption("CustomExport", bExportCustom ? iRegexList : null);

        return true;
    }

    /**
     * Rebuilds the type combo from the enum values, checking each one from its stored option
     * (default false). The structure checkbox is set if at least one type is checked. For example,
     * if all stored flags are false, both the box and the marks come up cleared.
     */
    @Override
    protected void updatePane()
    {
        boolean bExportSStructure = false;

        jComboStructureExport.removeAllItems();

        jPDBSStructure.eStructureType[] iStructures = jPDBSStructure.eStructureType.values();
        for(int i = 0 ; i < iStructures.length ; i++)
        {
            final String sExportName = "ExportStructure" + iStructures[i].name();
            final boolean bChecked = iParent.iOptionMap.getOption(sExportName, false);

            bExportSStructure = bExportSStructure || bChecked;
            jComboStructureExport.addItem(iStructures[i].name(), iStructures[i], bChecked);
        }

        // A stored list means custom export was on. Otherwise an empty list is made so that add,
        // edit and clear have a target.
        iRegexList = iParent.iOptionMap.getOption("CustomExport", null);

        final boolean bExportCustom = iRegexList != null;

        if(iRegexList == null)
        {
            iRegexList = new jPDBRegex();
        }

        updateCustomList();

        jCheckExportStructure.setSelected(bExportSStructure);
        jCheckExportCustom.setSelected(bExportCustom);
        // A stored true selects index 1 (DSSP); false or missing selects PDB.
        jComboSSModel.setSelectedIndex(iParent.iOptionMap.getOption("UseDSSP", false) ? 1 : 0);

        updateUIStatus();
    }

    /**
     * setEnabled reaches only the panel's direct children. That is why updateUIStatus sets the
     * toolbar buttons separately, since they sit inside the toolbar.
     */
    private void updatePanelStatus(JPanel iPanel, boolean bEnabled)
    {
        if(iPanel == null)
        {
            return;
        }

        iPanel.setEnabled(bEnabled);

        for(Component component : iPanel.getComponents())
        {
            component.setEnabled(bEnabled);
        }
    }

    /**
     * Syncs the enabled state of both panels and the four custom buttons with the two checkboxes.
     */
    private void updateUIStatus()
    {
        boolean bCustomChecked = jCheckExportCustom.isSelected();
        boolean bStructureChecked = jCheckExportStructure.isSelected();

        updatePanelStatus(panelCustomExportPane, bCustomChecked);
        updatePanelStatus(panelSSExportPane, bStructureChecked);

        jButtonCustomAdd.setEnabled(bCustomChecked);
        jButtonCustomEdit.setEnabled(bCustomChecked);
        jButtonCustomRemove.setEnabled(bCustomChecked);
        jButtonCustomClear.setEnabled(bCustomChecked);
    }

    /**
     * Shows the name and regex fields pre-filled from the item and repeats until the input is
     * usable or the user cancels. Empty fields or a pattern that fails to compile reopen the
     * dialog with the typed text kept. The item is changed only on OK with valid input, and true
     * is returned only in that case. A null item returns false at once.
     */
    private boolean editRegex(final jPDBRegex.jRegexItem iItem)
    {
        if(iItem == null)
        {
            return false;
        }

        final Object [] jOptions = { "Name", jTextName, "Regex", jTextRegex };

        jTextName.setText(iItem.getName());
        jTextRegex.setText(iItem.getRegex());

        while(true)
        {
            int iResult = JOptionPane.showConfirmDialog(null, jOptions, "Insert regex", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Any result other than OK, including closing the window, counts as cancel.
            if(iResult != JOptionPane.OK_OPTION)
            {
                return false;
            }

            final String sRegexName = jTextName.getText();
            final String sRegex = jTextRegex.getText();

            if(sRegexName.isEmpty() || sRegex.isEmpty())
            {
                JOptionPane.showMessageDialog(null, "Please, insert regex and name", "Error", JOptionPane.INFORMATION_MESSAGE);
                continue;
            }
            else
            if(!isRegexValid(sRegex))
            {
                JOptionPane.showMessageDialog(null, "Please, insert a valid regex", "Invalid regex!", JOptionPane.INFORMATION_MESSAGE);
                continue;
            }

            // The item is changed in place. For an edit this is the list element itself, so the
            // caller only has to redraw the table.
            iItem.setName(sRegexName);
            iItem.setRegex(sRegex);

            break;
        }

        return true;
    }

    /**
     * Dispatches on the event source. Every branch that changes iRegexList ends with
     * updateCustomList so the table matches the list again.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        final Object o = e.getSource();

        if(o == jButtonCustomAdd) //Add regex
        {
            // Pre-fill the dialog with the last entered values
            final String sTempName = jTextName.getText();
            final String sTempRegex = jTextRegex.getText();

            // The new item starts from the last entered text and is appended only if the dialog is
            // confirmed, so a cancelled add leaves the list unchanged.
            jPDBRegex.jRegexItem iNewItem = new jPDBRegex.jRegexItem(sTempName, sTempRegex);

            if(!editRegex(iNewItem))
            {
                return;
            }

            iRegexList.add(iNewItem);

            updateCustomList();
        }
        else
        if(o == jButtonCustomEdit) //Edit regex
        {
            // The table row index is used as the list index. This relies on updateCustomList
            // writing the rows in list order.
            int iSelection = jTableCustom.getSelectedRow();
            if(iSelection == -1)
            {
                return;
            }

            jPDBRegex.jRegexItem iItem = iRegexList.get(iSelection);

            if(!editRegex(iItem))
            {
                return;
            }

            updateCustomList();
        }
        else
        if(o == jButtonCustomRemove) //Remove regex
        {
            final int[] iSelected = jTableCustom.getSelectedRows();

            if(iSelected == null)
            {
                return;
            }

            // Removes from the highest index down so earlier removals do not shift later ones. For
            // example, with rows 1 and 3 selected, removing 3 first keeps row 1 valid.
            for(int i = iSelected.length - 1 ; i >= 0 ; i--)
            {
                iRegexList.remove(iSelected[i]);
            }

            updateCustomList();
        }
        else
        if(o == jButtonCustomClear) //Clear regex
        {
            iRegexList.clear();

            updateCustomList();
        }
        else
        if(o == jButtonInvertSelection)
        {
            // Flips each type's check mark; updateUI then redraws the combo so the new marks show.
            for(int i = 0 ; i < jComboStructureExport.getItemCount() ; i++)
            {
                final boolean bSelected = !jComboStructureExport.isSelected(i);
                jComboStructureExport.setSelectionStatus(i, bSelected);
            }

            jComboStructureExport.updateUI();
        }
    }

    /**
     * Clears the table and adds one row per list item, in list order, which keeps row index equal
     * to list index. Reusing one data array is fine because DefaultTableModel.addRow copies the
     * array into its own row vector.
     */
    private void updateCustomList()
    {
        jTableCustomModel.setRowCount(0);

        if(iRegexList == null)
        {
            return;
        }

        final Object[] data = new Object[2];

        for(int i = 0 ; i < iRegexList.size() ; i++)
        {
            final jPDBRegex.jRegexItem thisItem = iRegexList.get(i);

            data[0] = thisItem.getName();
            data[1] = thisItem.getRegex();

            jTableCustomModel.addRow(data);
            jTableCustomModel.fireTableRowsInserted(i, i);
        }
    }

    /**
     * A pattern is valid when Pattern.compile accepts it. For example, "[A-Z" throws
     * PatternSyntaxException and gives false; null or empty gives false before any compile.
     */
    private boolean isRegexValid(final String sRegex)
    {
        if(sRegex == null || sRegex.isEmpty())
        {
            return false;
        }

        boolean bResult = true;

        try
        {
            Pattern.compile(sRegex);
        }
        catch (PatternSyntaxException exception)
        {
            bResult = false;
        }

        return bResult;
    }
}
