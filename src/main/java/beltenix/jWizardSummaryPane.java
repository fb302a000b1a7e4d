/*
 * Last wizard page, which shows a text summary of the collected options: the number of input
 * files, the fragments to export, and the chosen statistics. The fragments are the structure types
 * flagged true plus each custom regex with its pattern. The text is rebuilt from the option map
 * each time the page gains focus or updatePane runs, so it reflects edits made on earlier pages.
 * In develop mode a toolbar button saves the option map to an XML file.
 */
package beltenix;

import engine.JPDBItemList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

import parser.jPDBRegex;
import parser.jPDBSStructure;

import statistics.JPDBStatisticsList;

public class jWizardSummaryPane extends jWizardBase implements ActionListener
{

    private final JTextArea jTextSummary = new JTextArea();
    private final JScrollPane jScrollSummary = new JScrollPane(jTextSummary);
    private final JToolBar jToolbar = new JToolBar();
    /**
     * Added to the toolbar only in develop mode; otherwise the toolbar is laid out empty.
     */
    private final JButton jButtonSave = new JButton(JBeltenix.getResource(16).icon);

    public jWizardSummaryPane(jMainFrame iParent)
	{
        super("Summary", iParent);

        initUI();
    }

    private void initUI()
    {
        // GroupLayout on the page itself puts the summary scroll area above the toolbar, both at
        // full width.
        final GroupLayout panelLayout = new GroupLayout(this);
        setLayout(panelLayout);

        panelLayout.setAutoCreateGaps(true);
        panelLayout.setAutoCreateContainerGaps(true);

        jToolbar.setFloatable(false);
        jButtonSave.setToolTipText("Export settings to XML");
        jButtonSave.addActionListener(this);

        if(JBeltenix.isDevelop())
        {
            jToolbar.add(jButtonSave);
        }

        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollSummary)
                .addComponent(jToolbar)
            );

        panelLayout.setVerticalGroup(
            panelLayout.createSequentialGroup()
                .addComponent(jScrollSummary)
                .addComponent(jToolbar)
            );
    }

    /**
     * Clears the text area and appends each section in turn. For example, one checked type and one
     * regex named "x" with pattern "A+" give " - " plus the type name, then " - x (A+)", each on
     * its own line.
     */
    private void updateSummary()
    {
        jTextSummary.setText("");

        final JPDBItemList iItemList = iParent.iOptionMap.getItemList();

        jTextSummary.append("Number of input files: " + iItemList.size());
        jTextSummary.append("\n");
        jTextSummary.append("\n");

        // The fragment lines are collected in a string first so that an empty result can print " -
        // None selected" instead.
        String sFragmentList = "";

        jTextSummary.append("Fragments to export:");
        jTextSummary.append("\n");

        jPDBSStructure.eStructureType[] iStructures = jPDBSStructure.eStructureType.values();

        for(int i = 0 ; i < iStructures.length ; i++)
        {
            final String sExportName = "ExportStructure" + iStructures[i].name();
            final boolean bExport = iParent.iOptionMap.getOption(sExportName, false);

            if(bExport)
            {
                sFragmentList += " - " + iStructures[i].name();
                sFragmentList += "\n";
            }
        }

        // A null list means custom export was turned off, because the structure page stores null
        // in that case.
        final jPDBRegex iRegexList = iParent.iOptionMap.getOption("CustomExport", null);

        if(iRegexList != null)
        {
            for(int i = 0 ; i < iRegexList.size() ; i++)
            {
                sFragmentList += " - " + iRegexList.get(i).getName() + " (" + iRegexList.get(i).getRegex() + ")";
                sFragmentList += "\n";
            }
        }

        if(sFragmentList.isEmpty())
        {
            jTextSummary.append(" - None selected");
        }
        else
        {
            jTextSummary.append(sFragmentList);
        }

        jTextSummary.append("\n");
        jTextSummary.append("Selected statistics:");
        jTextSummary.append("\n");

        final JPDBStatisticsList iStatisticsList = iParent.iOptionMap.getOption("StatisticsList", null);

        // Only a missing list prints " - None selected"; an empty list prints nothing under the
        // heading.
        if(iStatisticsList == null)
        {
            jTextSummary.append(" - None selected");
        }
        else
        {
            String sStatisticsList = "";

            for(int i = 0 ; i < iStatisticsList.size() ; i++)
            {
                sStatisticsList += " - " + iStatisticsList.get(i).getName();
                sStatisticsList += "\n";
            }

            jTextSummary.append(sStatisticsList);
        }
    }

    /**
     * Refreshes whenever the page gains focus, so changes made on earlier pages appear.
     */
    @Override
    protected void paneFocus()
    {
        updateSummary();
    }

    @Override
    protected boolean panePrevious()
    {
        return true;
    }
    /**
     * The summary page has no input to check, so it always lets the wizard advance.
     */
    @Override
    protected boolean paneNext()
    {
        return true;
    }

    @Override
    protected void updatePane()
    {
        updateSummary();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final Object o = e.getSource();

        // The chooser offers only the XML filter, with no all-files option. The chosen file is
        // passed on as selected, with no extension added here. A false result from saveXML shows
        // an error dialog; cancelling the chooser does nothing.
        if(o == jButtonSave)
        {
            JFileChooser xmlSave = new JFileChooser();

            xmlSave.setAcceptAllFileFilterUsed(false);
            xmlSave.addChoosableFileFilter(new FileNameExtensionFilter("XML file", "xml"));

            if(xmlSave.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File xmlFile = xmlSave.getSelectedFile();
                if(!iParent.iOptionMap.saveXML(xmlFile))
                {
                    JOptionPane.showMessageDialog(null, "Unable to save the settings!", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            else
            {
                return;
            }
        }
    }
}
