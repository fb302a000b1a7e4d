package beltenix;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table over a DefaultTableModel with the given column names.
 */
public class jTablePro extends JTable {

	private final DefaultTableModel iTableModel;

	public jTablePro(String[] sColumns) {
		// Starts with no rows; rows added through getTableModel() show in this table.
		iTableModel = new DefaultTableModel(sColumns, 0);
		setModel(iTableModel);
	}

	public DefaultTableModel getTableModel() {
		return iTableModel;
	}
}
