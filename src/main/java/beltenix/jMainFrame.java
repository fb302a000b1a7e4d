/*
 * Builds the wizard window from six panes stacked in a CardLayout. Each pane is registered under
 * its getName(), which also becomes the window title. Next and Previous move one step only when
 * the current pane's paneNext or panePrevious returns true, so a pane can refuse to move on.
 * showPane keeps iCurrentPane, the button states and the visible card in step, and calls paneFocus
 * on the pane being shown. Every pane receives this frame, through which it can reach the shared
 * options in the public iOptionMap.
 */
package beltenix;

import engine.JBeltenixOptions;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The wizard window: shows one pane at a time, in order, with Previous / Next / Finish.
 */
public class jMainFrame extends JFrame implements ActionListener {

	public JBeltenixOptions iOptionMap = new JBeltenixOptions();

	public JButton previousButton = new JButton("Previous");
	public JButton nextButton = new JButton("Next");
	public JButton finishButton = new JButton("Finish");

	private final CardLayout iCardLayout = new CardLayout();
	private final JPanel jPanelCards = new JPanel(iCardLayout);
	private final jWizardBase[] iPanes;
	private int iCurrentPane = 0;

	public jMainFrame() {
		// The array order is the step order, and the pane indices follow it: 0 is the list pane
		// and 5 is the log pane.
		iPanes = new jWizardBase[] {
				new jWizardListPane(this),
				new jWizardStructurePane(this),
				new jWizardStatisticsPane(this),
				new jWizardExportPane(this),
				new jWizardSummaryPane(this),
				new jWizardLogPane("Processing", this) };

		for (int i = 0; i < iPanes.length; i++) {
			// Card names come from getName(), so two panes with the same name would clash here and
			// in jumpToPane.
			jPanelCards.add(iPanes[i], iPanes[i].getName());
		}

		JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jPanelButtons.add(previousButton);
		jPanelButtons.add(nextButton);
		jPanelButtons.add(finishButton);
		previousButton.addActionListener(this);
		nextButton.addActionListener(this);
		finishButton.addActionListener(this);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jPanelCards, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(new Dimension(800, 600));
		setLocationRelativeTo(null);
		// Starting on pane 0 disables Previous and runs that pane's paneFocus.
		showPane(0);
	}

	/**
	 * Reloads every pane from iOptionMap.
	 */
	public void updatePanels() {
		for (int i = 0; i < iPanes.length; i++) {
			iPanes[i].updatePane();
		}
	}

	/**
	 * Shows the pane whose getName() is sName.
	 */
	public void jumpToPane(String sName) {
		// The first pane whose name matches is shown. An unknown name leaves the current pane in
		// place. This path skips the paneNext checks of the panes in between.
		for (int i = 0; i < iPanes.length; i++) {
			if (iPanes[i].getName().equals(sName)) {
				showPane(i);
				return;
			}
		}
	}

	private void showPane(int index) {
		iCurrentPane = index;
		iCardLayout.show(jPanelCards, iPanes[index].getName());
		setTitle(iPanes[index].getName());
		previousButton.setEnabled(index > 0);
		// With six panes, Next is disabled only on index 5. This method never changes the Finish
		// button.
		nextButton.setEnabled(index < iPanes.length - 1);
		iPanes[index].paneFocus();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == nextButton) {
			// The bounds check runs first, so paneNext is never asked on the last pane. A false
			// return keeps the current pane.
			if (iCurrentPane < iPanes.length - 1 && iPanes[iCurrentPane].paneNext()) {
				showPane(iCurrentPane + 1);
			}
		} else if (o == previousButton) {
			if (iCurrentPane > 0 && iPanes[iCurrentPane].panePrevious()) {
				showPane(iCurrentPane - 1);
			}
		} else if (o == finishButton) {
			// Finish disposes the window without asking any pane, which is the same as closing it
			// with DISPOSE_ON_CLOSE.
			dispose();
		}
	}
}
