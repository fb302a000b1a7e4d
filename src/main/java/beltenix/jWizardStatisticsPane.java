/*
 * Wizard page where the user builds the list of statistic analyses to run and sets an optional
 * Boltzmann inversion temperature. The left tree offers one template per statistic type. Add opens
 * a parameter dialog for the selected template (editStatistics) and appends a clone of it to
 * iSelectedList. Add All moves every template over and empties the tree. The right JList is only a
 * mirror of iSelectedList, rebuilt by updateList after each change. updatePane loads the list from
 * the parent's option map under "StatisticsList", and paneNext writes it back there, storing null
 * when the list is empty.
 */
package beltenix;

import engine.jTaskOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import parser.JPDBUtility;
import parser.jPDBAtom;

import statistics.JCorrelationPhiPsi;
import statistics.JCorrelationPhiTeta;
import statistics.JCorrelationR13Teta;
import statistics.JCorrelationR14PhiTeta;
import statistics.JCorrelationTeta;
import statistics.JDistributionAA;
import statistics.JDistributionAtomDistance;
import statistics.JDistributionBondAngle;
import statistics.JDistributionDihedralAngle;
import statistics.JDistributionGrBonded;
import statistics.JDistributionGrNonBonded;
import statistics.JPDBCorrelation;
import statistics.JPDBDistribution;
import statistics.JPDBStatistics;
import statistics.JPDBStatisticsList;

/**
* Select the statistic analyses to perform
 *
*/
public class jWizardStatisticsPane extends jWizardBase implements ActionListener
{

    // TREE
    private final jTreeStatistics jTreeStatistics = new jTreeStatistics();
    /**
     * The tree field is declared first, so it is already built when this scroll pane wraps it.
     */
    private final JScrollPane jScrollTree = new JScrollPane(jTreeStatistics);

    // TOOLBAR
    private final JToolBar jToolbar = new JToolBar(null, JToolBar.VERTICAL);
    /**
     * Toolbar button icons come from the application resource table by index; the four buttons
     * share one ActionListener, this pane, which tells them apart by event source.
     */
    private final JButton jButtonAdd = new JButton(JBeltenix.getResource(2).icon);
    private final JButton jButtonRemove = new JButton(JBeltenix.getResource(0).icon);
    private final JButton jButtonAddAll = new JButton(JBeltenix.getResource(3).icon);
    private final JButton jButtonRemoveAll = new JButton(JBeltenix.getResource(1).icon);

    // LIST
    private final DefaultListModel jModelStatistics = new DefaultListModel();
    /**
     * Shows jModelStatistics, which updateList refills from iSelectedList in the same order. Row i
     * therefore matches iSelectedList.get(i), and the selection listener and the Remove action
     * both rely on that.
     */
    private final JList jListStatistics = new JList(jModelStatistics);
    private final JScrollPane jScrollList = new JScrollPane(jListStatistics);

    // BOLTZMANN INVERSION
    private final JSeparator jSeparatorBI = new JSeparator();
    private final JCheckBox jCheckBI = new JCheckBox("Perform Boltzmann Inversion");
    /**
     * The initial text matches the 300 K fallback that paneNext uses when the field cannot be
     * parsed and BI is off.
     */
    private final JTextField jTextTemperature = new JTextField("300");
    private final JLabel jLabelTemperature = new JLabel("Temperature (K):");

    // BOTTOM
    private final JMultilineLabel jLabelDetails = new JMultilineLabel("No statistic selected");

    /**
     * One renderer instance is shared by every atom combo box that editStatistics builds.
     */
    private final ComboAtomRenderer iAtomComboRenderer = new ComboAtomRenderer();

    //PRIVATE
    private JPDBStatisticsList iSelectedList = null;

    /**
     * Creates new form jWizardStatisticsPane
     */
    public jWizardStatisticsPane(jMainFrame iParent)
    {

        super("Select statistic analysis to perform", iParent);

        // Created before initUI so the list listeners and buttons have a list to read even before
        // updatePane runs.
        iSelectedList = new JPDBStatisticsList();

        initUI();

    }

    private void initUI()
    {

        // TOOLBAR
        jToolbar.setFloatable(false);
        jButtonAdd.addActionListener(this);
        jButtonRemove.addActionListener(this);
        jButtonAddAll.addActionListener(this);
        jButtonRemoveAll.addActionListener(this);
        jToolbar.add(jButtonAdd);
        jToolbar.add(jButtonRemove);
        jToolbar.add(jButtonAddAll);
        jToolbar.add(jButtonRemoveAll);

        // The horizontal layout has three columns: tree, toolbar, and a right column stacking the
        // list, details text, separator, BI checkbox and the temperature row. Vertically the three
        // columns sit side by side from the top.
        GroupLayout panelLayout = new GroupLayout(this);
        setLayout(panelLayout);
        panelLayout.setAutoCreateGaps(true);
        panelLayout.setAutoCreateContainerGaps(true);
        panelLayout.setHorizontalGroup(
            panelLayout.createSequentialGroup()
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jScrollTree)
            )
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jToolbar)
            )
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollList)
                .addComponent(jLabelDetails)
                .addComponent(jSeparatorBI)
                .addComponent(jCheckBI)
                .addGroup(panelLayout.createSequentialGroup()
                    .addComponent(jLabelTemperature)
                    .addComponent(jTextTemperature)
                )
            )
        );
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollTree)
            .addComponent(jToolbar)
            .addGroup(panelLayout.createSequentialGroup()
                .addComponent(jScrollList)
                .addComponent(jLabelDetails)
                .addComponent(jSeparatorBI)
                .addComponent(jCheckBI)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTemperature)
                    .addComponent(jTextTemperature)
                )
            )
        );
        // Gives the temperature label and field the same height so the baseline row stays even.
        panelLayout.linkSize(SwingConstants.VERTICAL, jLabelTemperature, jTextTemperature);

        jListStatistics.setCellRenderer(new ListStatisticRenderer());

        // Keeps the details area in step with the list selection by showing the toString of the
        // matching entry in iSelectedList.
        jListStatistics.addListSelectionListener(new ListSelectionListener()
        {

            @Override
            public void valueChanged(ListSelectionEvent e)
            {

                String sDescription = "No statistic selected";
                int index = jListStatistics.getSelectedIndex();

                // The index is -1 when nothing is selected, for example right after updateList
                // empties the model, so the placeholder text is restored.
                if (index != -1)
                {
                    sDescription = iSelectedList.get(index).toString();
                }

                jLabelDetails.setText(sDescription);

            }
        });

        // BI starts enabled. The listener below only toggles whether the temperature field is
        // editable; the value itself is read in paneNext.
        jCheckBI.setSelected(true);
        jCheckBI.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {

                boolean bCheck = jCheckBI.isSelected();
                jTextTemperature.setEnabled(bCheck);

            }
        });

        // Single selection, because the Add action reads only one selection path.
        jTreeStatistics.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        initStatisticsList();

    }

    /**
     * Fills the tree with one template of each distribution and correlation type, each built with
     * a null argument. All the calls share one try block, so if, say, the third constructor threw,
     * the tree would hold only the first two.
     */
    private void initStatisticsList()
    {

        try
        {
            jTreeStatistics.addStatistic(new JDistributionAtomDistance(null));
            jTreeStatistics.addStatistic(new JDistributionBondAngle(null));
            jTreeStatistics.addStatistic(new JDistributionDihedralAngle(null));
            jTreeStatistics.addStatistic(new JDistributionGrBonded(null));
            jTreeStatistics.addStatistic(new JDistributionGrNonBonded(null));
            jTreeStatistics.addStatistic(new JCorrelationTeta(null));
            jTreeStatistics.addStatistic(new JCorrelationR13Teta(null));
            jTreeStatistics.addStatistic(new JCorrelationPhiTeta(null));
            jTreeStatistics.addStatistic(new JCorrelationR14PhiTeta(null));
            jTreeStatistics.addStatistic(new JCorrelationPhiPsi(null));
        }
        catch (Exception e)
        {
            // Ignored
        }

        // Expanded here because the tree is otherwise shown collapsed after construction.
        jTreeStatistics.expandAll(true);

    }

    /**
     * Rebuilds the list model from iSelectedList. setSize(0) drops every row, which also clears
     * the list selection.
     */
    private void updateList()
    {

        jModelStatistics.setSize(0);

        for (int i = 0; i < iSelectedList.size(); i++)
        {
            jModelStatistics.addElement(iSelectedList.get(i));
        }

    }

    /**
     * Going back is always allowed, and nothing is saved.
     */
    @Override
    protected boolean panePrevious()
    {

        return true;

    }

    /**
     * Validates the temperature and saves the selection into the parent's option map. It returns
     * false, keeping the user on this page, only when BI is checked and the temperature is empty
     * or not an integer. With BI unchecked, text such as "abc" is ignored and 300 is stored.
     */
    @Override
    protected boolean paneNext()
    {

        int iBITemperature = 300;
        boolean bCheckBI = jCheckBI.isSelected();

        try
        {
            String sTemperature = jTextTemperature.getText();
            if (sTemperature.isEmpty())
            {
                // The message here is never shown. Both the empty case and a parse failure end in
                // the same catch dialog.
                throw new Exception("Please specify a BI temperature.");
            }

            iBITemperature = Integer.parseInt(sTemperature);
        }
        catch (Exception e)
        {
            if (bCheckBI)
            {
                JOptionPane.showMessageDialog(null, "Invalid BI temperature. Please specify a valid integer value", "Error", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }

        // An empty list is stored as null, so a later page can treat a missing option as nothing
        // to compute. The BI settings are still written into the in-memory list.
        boolean bEmpty = (iSelectedList.isEmpty());

        iSelectedList.setBITemperature(iBITemperature);
        iSelectedList.setCalculateBI(bCheckBI);
        iParent.iOptionMap.setOption("StatisticsList", (bEmpty) ? null : iSelectedList);

        return true;

    }

    /**
     * Called when the page is shown again. A new empty list is the fallback when no
     * "StatisticsList" option exists, and its BI defaults then fill the controls.
     */
    @Override
    protected void updatePane()
    {

        iSelectedList = iParent.iOptionMap.getOption("StatisticsList", new JPDBStatisticsList());

        jTextTemperature.setText("" + iSelectedList.getBITemperature());
        jCheckBI.setSelected(iSelectedList.getCalculateBI());
        jTextTemperature.setEnabled(iSelectedList.getCalculateBI());
        updateList();

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {

        // Dispatches on which toolbar button raised the event.
        Object o = e.getSource();

        if (o.equals(jButtonRemove))
        {

            // JList returns the selected indices in ascending order, so walking backwards deletes,
            // for rows 1 and 3, row 3 first and then row 1.
            int[] selectedIndices = jListStatistics.getSelectedIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
            {
                return;
            }

            // Remove from the last index so earlier indices stay valid
            for (int i = selectedIndices.length - 1; i >= 0; i--)
            {
                iSelectedList.remove(selectedIndices[i]);
            }

            updateList();

        }
        else if (o.equals(jButtonRemoveAll))
        {

            iSelectedList.clear();
            updateList();

        }
        else if (o.equals(jButtonAdd))
        {

            // Add needs a leaf that holds a statistic. The category nodes hold plain strings, so
            // they fail the user-object check below and nothing happens.
            TreePath iSelection = jTreeStatistics.getSelectionPath();
            if (iSelection == null)
            {
                return;
            }

            Object leaf = iSelection.getLastPathComponent();
            if (leaf == null || !(leaf instanceof DefaultMutableTreeNode))
            {
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) leaf;
            if (node.getUserObject() == null || !(node.getUserObject() instanceof JPDBStatistics))
            {
                return;
            }

            JPDBStatistics iSelected = (JPDBStatistics) node.getUserObject();
            // editStatistics changes the tree template in place, so the values just entered become
            // the defaults the next time the same template is added.
            if (!editStatistics(iSelected))
            {
                return;
            }

            // A clone is appended, so the same statistic type can be added several times with
            // different parameters.
            JPDBStatistics iNewObject = (JPDBStatistics) iSelected.clone();
            iSelectedList.add(iNewObject);
            updateList();

        }
        else if (o.equals(jButtonAddAll))
        {

            // Moves every remaining template into the selection without opening the parameter
            // dialog, then empties the tree. Only initUI fills the tree, so after Add All the tree
            // stays empty while this pane exists.
            JPDBStatisticsList statistics = jTreeStatistics.getStatistics();

            iSelectedList.addAll(statistics);
            jTreeStatistics.clear();
            updateList();

        }

    }

    /**
     * Builds a dialog from the statistic's jTaskOptions and writes the entered values back into
     * those options and into its variable ranges. It returns false when the statistic or its
     * options are null or the user cancels. Invalid input shows an error and opens the dialog
     * again until the values parse or the user cancels.
     */
    private boolean editStatistics(JPDBStatistics iStatistic)
    {

        if (iStatistic == null)
        {
            return false;
        }

        jTaskOptions iOptions = iStatistic.getParameters();
        if (iOptions == null)
        {
            return false;
        }

        JPDBStatistics.jVariableData[] iBodies = iStatistic.getVariables();

        // jOptions is the JOptionPane message array, mixing label strings and input components in
        // display order. jOptionName maps each input component back to its option name.
        // iBodiesOptions holds the variable fields in groups of three.
        ArrayList<Object> jOptions = new ArrayList<Object>(); //Options List
        ArrayList<Object> iBodiesOptions = new ArrayList<Object>(); // List for non standard Variable list
        HashMap<Object, String> jOptionName = new HashMap<Object, String>(); //Option Name List

        for (int i = 0; i < iOptions.size(); i++)
        {

            String sValueName = iOptions.getOptionName(i); //Set Value Name
            Object iValue = iOptions.getOptionValue(i); //Set field value

            // Options with no name or no value get no control and are left unchanged.
            if (sValueName == null || iValue == null)
            {
                continue;
            }

            // Checking Type's
            Class iObjectClass = iValue.getClass(); //Get Java Object Class of actual Field object
            String sValue = String.valueOf(iValue); //Get String value of object

            // The checkbox carries its own label, so no separate label string is added for Boolean
            // options.
            if (iObjectClass.equals(Boolean.class))
            {

                // Check BOX needed
                JCheckBox iCheck = new JCheckBox(sValueName);
                iCheck.setSelected(Boolean.valueOf(sValue));

                jOptions.add(iCheck);
                jOptionName.put(iCheck, sValueName);

            }
            else if (sValueName.equals("variableOptions"))
            {

                // Special case. A list of variables with min, max and size
                for (int j = 0; j < iBodies.length; j++)
                {

                    // A variable named "R" gets the labels "R Min", "R Max" and "R Size". An empty
                    // name gives just "Min", "Max" and "Size".
                    String sVariableName = iBodies[j].name;
                    if (!sVariableName.isEmpty())
                    {
                        sVariableName += " ";
                    }

                    JTextField iMinField = new JTextField("" + iBodies[j].iMin);
                    jOptions.add(sVariableName + "Min");
                    jOptions.add(iMinField);
                    iBodiesOptions.add(iMinField);

                    JTextField iMaxField = new JTextField("" + iBodies[j].iMax);
                    jOptions.add(sVariableName + "Max");
                    jOptions.add(iMaxField);
                    iBodiesOptions.add(iMaxField);

                    JTextField iSizeField = new JTextField("" + iBodies[j].iSize);
                    jOptions.add(sVariableName + "Size");
                    jOptions.add(iSizeField);
                    iBodiesOptions.add(iSizeField);

                }

            }
            else if (iObjectClass.equals(JDistributionAA.jAminoList.class))
            {

                // Check combo needed
                jComboCheck jComboAmino = new jComboCheck();
                // The residue combo is filled from the full amino-acid name list and starts with
                // every entry checked.
                String[] iResidues = JPDBUtility.getAANameList();
                jComboAmino.setData(iResidues);
                jComboAmino.checkAll(true);

                jOptionName.put(jComboAmino, sValueName);
                jOptions.add(sValueName);
                jOptions.add(jComboAmino);

            }
            else if (iObjectClass.equals(jPDBAtom.jAtomBitmask.jAtom.class))
            {

                // The atom combo is built only in develop mode. Otherwise the option gets no
                // control, is absent from jOptionName, and keeps its current value.
                if (JBeltenix.isDevelop())
                {
                    JComboBox jComboAtoms = new JComboBox();
                    jComboAtoms.setRenderer(iAtomComboRenderer);
                    // Preselects the entry equal to the current value, falling back to the first
                    // entry when none matches.
                    int index = 0;
                    jPDBAtom.jAtomBitmask.jAtom[] values = jPDBAtom.jAtomBitmask.jAtom.values();
                    for (int k = 0; k < values.length; k++)
                    {
                        if (values[k].equals(iValue))
                        {
                            index = k;
                        }
                        jComboAtoms.addItem(values[k]);
                    }

                    jComboAtoms.setSelectedIndex(index);

                    jOptionName.put(jComboAtoms, sValueName);
                    jOptions.add(sValueName);
                    jOptions.add(jComboAtoms);

                }

            }
            else
            {

                // Text Field
                jOptions.add(sValueName);
                JTextField iField = new JTextField(sValue);
                jOptionName.put(iField, sValueName);
                jOptions.add(iField);

            }

        }

        // bResult stays true unless the user leaves the dialog. The loop ends through break on
        // cancel or on a full successful parse.
        boolean bResult = true;
        do
        {
            // Any answer but OK, including closing the window, counts as cancel.
            int iResult = JOptionPane.showConfirmDialog(null, jOptions.toArray(), "Insert options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (iResult != JOptionPane.OK_OPTION)
            {
                bResult = false;
                break;
            }
            try
            {

                // Variable fields (min, max, size) are read by position, not by option name
                int iVariableNumber = 3; // number of variable textfields (Minimum, Maximum, Size)
                for (int i = 0; i < iBodies.length; i++)
                {
                    int iMinIndex = i * iVariableNumber + 0;
                    String sMinValue = ((JTextField) iBodiesOptions.get(iMinIndex)).getText();
                    iBodies[i].iMin = Integer.parseInt(sMinValue);

                    int iMaxIndex = i * iVariableNumber + 1;
                    String sMaxValue = ((JTextField) iBodiesOptions.get(iMaxIndex)).getText();
                    iBodies[i].iMax = Integer.parseInt(sMaxValue);

                    int iSizeIndex = i * iVariableNumber + 2;
                    String sSizeValue = ((JTextField) iBodiesOptions.get(iSizeIndex)).getText();
                    iBodies[i].iSize = Integer.parseInt(sSizeValue);

                    // The bin width is the range over the bin count, for example min 0, max 180,
                    // size 90 gives 2.0. Because this is floating-point division, size 0 gives
                    // infinity or NaN instead of an exception.
                    iBodies[i].dStep = ((double) (iBodies[i].iMax - iBodies[i].iMin) / (double) iBodies[i].iSize);

                }

                // Values parsed before a failing field are already stored when the error dialog
                // appears. The retry parses every field again from the same components, so the
                // user's entries are kept.
                for (int i = 0; i < jOptions.size(); i++)
                {
                    // Label strings and variable fields have no entry in jOptionName, so they are
                    // skipped here.
                    String sObjName = jOptionName.get(jOptions.get(i)); //get option name
                    if (sObjName == null)
                    {
                        continue;
                    }

                    Object oValue = null;
                    // The branch is chosen by the class of the option's current value, matching
                    // how its control was built above.
                    Class iObjectClass = iOptions.getOption(sObjName).getClass();
                    if (iObjectClass.equals(Boolean.class))
                    {
                        oValue = ((JCheckBox) jOptions.get(i)).isSelected();
                    }
                    else if (iObjectClass.equals(JDistributionAA.jAminoList.class))
                    {
                        jComboCheck jComboAmino = (jComboCheck) jOptions.get(i);
                        JDistributionAA.jAminoList iAminoList = new JDistributionAA.jAminoList();
                        for (int k = 0; k < jComboAmino.getItemCount(); k++)
                        {
                            if (jComboAmino.isSelected(k))
                            {
                                String sAmino = jComboAmino.getItemValue(k);
                                iAminoList.add(sAmino);
                            }
                        }

                        oValue = iAminoList;

                    }
                    else if (iObjectClass.equals(jPDBAtom.jAtomBitmask.jAtom.class))
                    {
                        oValue = ((JComboBox) jOptions.get(i)).getSelectedItem();
                    }
                    else
                    {

                        // Only Integer and Double text is converted. Any other class leaves oValue
                        // null, which the check below turns into the error dialog.
                        String sObjValue = ((JTextField) jOptions.get(i)).getText();
                        if (iObjectClass.equals(Integer.class))
                        {
                            oValue = Integer.parseInt(sObjValue);
                        }
                        else if (iObjectClass.equals(Double.class))
                        {
                            oValue = Double.parseDouble(sObjValue);
                        }

                    }

                    if (oValue == null)
                    {
                        throw new Exception("Unable to convert format");
                    }

                    iOptions.setOption(sObjName, oValue);

                }
                break;
            }
            catch (Exception e)
            {

                // The same dialog is shown again on the next pass of the loop.
                JOptionPane.showMessageDialog(null, "Invalid parameters definition", "Error!", JOptionPane.INFORMATION_MESSAGE);
                continue;

            }
        } while (true);

        return bResult;

    }

    /**
     * Tree of available statistic templates, grouped under a "Distributions" and a "Correlations"
     * node. It keeps its own JPDBStatisticsList, and every change rebuilds all nodes from that
     * list.
     */
    public class jTreeStatistics extends JTree
    {

        private final DefaultMutableTreeNode root;
        private DefaultMutableTreeNode iDistributionNode = null;
        private DefaultMutableTreeNode iCorrelationNode = null;
        private final JPDBStatisticsList iStatisticsList = new JPDBStatisticsList();

        public jTreeStatistics()
        {
            root = new DefaultMutableTreeNode("Statistics");
            this.setModel(new DefaultTreeModel(root));
            this.setCellRenderer(new TreeStatisticRenderer());
        }

        public void addStatistic(JPDBStatistics iStatistic)
        {

            if (iStatistic == null)
            {
                return;
            }

            // The tree is rebuilt only when add reports that the list changed.
            if (iStatisticsList.add(iStatistic))
            {
                updateTree();
            }

        }

        public void removeStatistic(JPDBStatistics iStatistics)
        {

            if (iStatistics == null)
            {
                return;
            }

            if (iStatisticsList.remove(iStatistics))
            {
                updateTree();
            }

        }

        /**
         * Returns the internal list itself, which clear() empties. Add All relies on addAll having
         * taken the elements before clear runs.
         */
        public JPDBStatisticsList getStatistics()
        {
            return iStatisticsList;
        }

        public void clear()
        {
            iStatisticsList.clear();
            updateTree();
        }

        /**
         * Rebuilds the tree from iStatisticsList. A category node is created the first time a
         * statistic of its kind appears, so an empty category is never shown. Statistics that are
         * neither distributions nor correlations get no node.
         */
        private void updateTree()
        {

            root.removeAllChildren();
            ((DefaultTreeModel) this.getModel()).reload();

            iCorrelationNode = null;
            iDistributionNode = null;

            for (int i = 0; i < iStatisticsList.size(); i++)
            {

                JPDBStatistics iStatistic = iStatisticsList.get(i);
                if (iStatistic == null)
                {
                    continue;
                }

                if (iStatistic instanceof JPDBDistribution)
                {

                    if (iDistributionNode == null)
                    {
                        iDistributionNode = new DefaultMutableTreeNode("Distributions", true);
                        root.add(iDistributionNode);
                    }

                    // Leaves are created with allowsChildren false and hold the statistic itself
                    // as user object, which the Add action and the renderer read back.
                    iDistributionNode.add(new DefaultMutableTreeNode(iStatistic, false));

                }
                else if (iStatistic instanceof JPDBCorrelation)
                {

                    if (iCorrelationNode == null)
                    {
                        iCorrelationNode = new DefaultMutableTreeNode("Correlations", true);
                        root.add(iCorrelationNode);
                    }

                    iCorrelationNode.add(new DefaultMutableTreeNode(iStatistic, false));

                }
            }

            // Reload collapses the tree, so it is expanded again after every rebuild.
            expandAll(true);

        }

        public void expandAll(boolean expand)
        {
            expandAll(new TreePath(root), expand);
        }

        /**
         * Recurses depth-first over the children before acting on the parent path.
         */
        private void expandAll(TreePath parent, boolean expand)
        {
            // Traverse children
            TreeNode node = (TreeNode) parent.getLastPathComponent();
            if (node.getChildCount() >= 0)
            {
                Enumeration e = node.children();

                while (e.hasMoreElements())
                {

                    TreeNode n = (TreeNode) e.nextElement();
                    TreePath path = parent.pathByAddingChild(n);
                    expandAll(path, expand);

                }
            }

            // Expansion or collapse must be done bottom-up
            if (expand)
            {
                expandPath(parent);
            }
            else
            {
                collapsePath(parent);
            }
        }

        /**
         * Shows a statistic node by its getName. Category nodes keep the default text, the string
         * they were created with.
         */
        private class TreeStatisticRenderer extends DefaultTreeCellRenderer
        {

            @Override
            public Component getTreeCellRendererComponent(JTree tree,
                    Object value, boolean sel, boolean expanded, boolean leaf,
                    int row, boolean hasFocus)
            {

                super.getTreeCellRendererComponent(
                        tree, value, sel, expanded, leaf, row, hasFocus);

                JPDBStatistics iStat = getStatistic(value);
                if (iStat != null)
                {
                    String sName = iStat.getName();
                    this.setText(sName);
                }

                return this;
            }

            private JPDBStatistics getStatistic(Object value)
            {

                if (value == null)
                {
                    return null;
                }

                // The cast holds because this tree's model contains only DefaultMutableTreeNode
                // instances.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

                Object iUserObject = node.getUserObject();
                if (iUserObject != null && iUserObject instanceof JPDBStatistics)
                {
                    return (JPDBStatistics) iUserObject;
                }
                else
                {
                    return null;
                }

            }

        }

    }

    /**
     * Combo renderer that shows an atom enum constant by its name(), with red and white colours
     * for the selected entry.
     */
    private class ComboAtomRenderer extends JLabel implements ListCellRenderer
    {

        /**
         * These are the JLabel defaults captured at construction and restored for unselected rows.
         */
        private Color iBackground = super.getBackground();
        private Color iForeground = super.getForeground();

        public ComboAtomRenderer()
        {
            super();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {

            setBackground(isSelected ? Color.red : iBackground);
            setForeground(isSelected ? Color.white : iForeground);
            setText("");

            if (value != null && value instanceof jPDBAtom.jAtomBitmask.jAtom)
            {

                jPDBAtom.jAtomBitmask.jAtom iAtom = (jPDBAtom.jAtomBitmask.jAtom) value;

                setText(iAtom.name());
                // Without opacity a JLabel does not paint its background, so the selection colour
                // would not show. Once set, it stays on for later rows.
                setOpaque(true);

                return this;

            }

            return this;

        }

    }

    /**
     * Renders entries of the selected-statistics list by getName, using the same red and white
     * selection scheme as the atom combo.
     */
    private class ListStatisticRenderer extends JLabel implements ListCellRenderer
    {

        private Color iBackground = super.getBackground();
        private Color iForeground = super.getForeground();

        public ListStatisticRenderer()
        {
            super();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {

            setBackground(isSelected ? Color.red : iBackground);
            setForeground(isSelected ? Color.white : iForeground);
            setText("");

            if (value != null && value instanceof JPDBStatistics)
            {

                JPDBStatistics iStatistic = (JPDBStatistics) value;
                setText(iStatistic.getName());
                setOpaque(true);

                return this;

            }

            return this;

        }

    }

    /**
     * Read-only text area styled as a label, so the statistic details wrap at word boundaries
     * across several lines.
     */
    public class JMultilineLabel extends JTextArea
    {

        private static final long serialVersionUID = 1L;

        public JMultilineLabel(String text)
        {

            super(text);
            setEditable(false);
            // Setting the cursor to null lets the area inherit its parent's cursor instead of
            // showing a text cursor.
            setCursor(null);
            setOpaque(false);
            setFocusable(false);
            setFont(UIManager.getFont("Label.font"));
            setWrapStyleWord(true);
            setLineWrap(true);

        }

    }

}
