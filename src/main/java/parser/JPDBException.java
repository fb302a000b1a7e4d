package parser;

import engine.jTaskLog;

/**
 * Checked exception that carries a jTaskLog.logEvent with the status of the failing process.
 */
@SuppressWarnings("serial")
public class JPDBException extends Exception {
	/**
	 * Status event info object
	 */
	private final jTaskLog.logEvent iEvent;

	/**
	 * Create exception with status info. Exception contain text representation
	 * of error and numeric status value.
	 *
	 * @param sMessage error description
	 * @param iEvent status info object
	 */
	public JPDBException(String sMessage, jTaskLog.logEvent iEvent) {
		super(sMessage);
		this.iEvent = iEvent;
	}

	/**
	 * Return event info object with status of process that throw this exception.
	 *
	 * @return status event info object
	 */
	public jTaskLog.logEvent getEvent() {
		// May be null if the exception was built with a null event.
		return iEvent;
	}
}
