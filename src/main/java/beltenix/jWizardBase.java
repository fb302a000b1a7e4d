package beltenix;

import javax.swing.JPanel;

/**
 * Base class for wizard panels
 */
public abstract class jWizardBase extends JPanel{
    protected final String sName;
    protected final jMainFrame iParent;
    /**
     * name is returned by getName() in place of the component name, so it serves as the pane's
     * title.
     */
    public jWizardBase(final String name,final jMainFrame iParent) {
        this.sName=name;
        this.iParent=iParent;
    }

    /** 
     * Brings the pane in focus by putting keyboard focus on the correct element
     */
    protected void paneFocus()
    {
        
    }

    /**
     * Handles the "previous" button click, handles the event
     * @return true when the click is to be accepted, false otherwise.
     */
    protected abstract boolean panePrevious();

    /**
     * Handles the "next" button click, handles the event
     * @return true when the click is to be accepted, false otherwise.
     */
    protected abstract boolean paneNext();

    /**
     * Updates the UI with data from iParent.iOptionMap
     */
    protected abstract void updatePane();

    @Override
    public String getName() {
        return sName;
    }
}
