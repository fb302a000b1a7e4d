/*
 * Keeps check-box items in a combo box. Each item stores a label, an attached object and a tick
 * flag, and one shared JCheckBox paints every row from that flag. An action listener flips the
 * flag when the user picks a row while the popup is open. Callers fill the combo through the
 * three-argument addItem or setData, then read the ticks back by index.
 */
package beltenix;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box whose items are check boxes; a click on an item in the open list toggles its tick.
 */
public class jComboCheck extends JComboBox {

	/**
	 * The index accessors cast each getItemAt result to this type, so every element must be added
	 * through this class's addItem or setData.
	 */
	private static class jCheckItem {
		private final String sValue;
		private final Object iObject;
		private boolean bChecked;

		private jCheckItem(String sValue, Object iObject, boolean bChecked) {
			this.sValue = sValue;
			this.iObject = iObject;
			this.bChecked = bChecked;
		}
	}

	/**
	 * One component paints every row. The renderer resets text, tick and colours on each call, so
	 * nothing carries over from the previous row.
	 */
	private final JCheckBox jCheckRenderer = new JCheckBox();

	public jComboCheck() {
		setRenderer(new ListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				jCheckItem iItem = (jCheckItem) value;
				// A null value, as when nothing is selected, paints an empty, unticked box.
				jCheckRenderer.setText(iItem == null ? "" : iItem.sValue);
				jCheckRenderer.setSelected(iItem != null && iItem.bChecked);
				jCheckRenderer.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				jCheckRenderer.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				return jCheckRenderer;
			}
		});
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only a pick from the open list toggles; selection changes made by code do not.
				int index = getSelectedIndex();
				// The index is -1 when the combo is empty or nothing is selected.
				if (isPopupVisible() && index != -1) {
					setSelectionStatus(index, !isSelected(index));
				}
			}
		});
	}

	public void addItem(String sValue, Object iObject, boolean bChecked) {
		super.addItem(new jCheckItem(sValue, iObject, bChecked));
	}

	public boolean isSelected(int index) {
		return ((jCheckItem) getItemAt(index)).bChecked;
	}

	/**
	 * Changes the item in place instead of replacing it, so the combo's selection does not move;
	 * repaint makes the new tick show.
	 */
	public void setSelectionStatus(int index, boolean bChecked) {
		((jCheckItem) getItemAt(index)).bChecked = bChecked;
		repaint();
	}

	public Object getItemObject(int index) {
		return ((jCheckItem) getItemAt(index)).iObject;
	}

	public String getItemValue(int index) {
		return ((jCheckItem) getItemAt(index)).sValue;
	}

	/**
	 * Replaces the items with the given strings, all unticked.
	 */
	public void setData(String[] sValues) {
		removeAllItems();
		for (int i = 0; i < sValues.length; i++) {
			// The attached object is the string itself, so getItemObject and getItemValue return
			// the same value for these items.
			addItem(sValues[i], sValues[i], false);
		}
	}

	public void checkAll(boolean bChecked) {
		for (int i = 0; i < getItemCount(); i++) {
			setSelectionStatus(i, bChecked);
		}
	}
}
