/*
 * Forwards entries from the Eclipse platform log to a java.util.logging Logger. addLogger creates
 * a listener and registers it with Platform. Each entry is then logged at a level derived from its
 * severity, with a throwable attached when the severity or the logger's level calls for one.
 */
package com.soltator.utils.eclipse.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class EclipseLogToJavaUtilLoggerListener implements ILogListener
{
	public static EclipseLogToJavaUtilLoggerListener addLogger (Logger logger)
	{
		EclipseLogToJavaUtilLoggerListener loglistener = new EclipseLogToJavaUtilLoggerListener (logger);
		Platform.addLogListener(loglistener);	
		return loglistener;
	}
	
	Logger logger;
	public EclipseLogToJavaUtilLoggerListener (Logger logger)
	{
		this.logger = logger;
	}
	
	@Override
	public
	void logging (IStatus status, String plugin)
	{
		boolean trace = logger.isLoggable(Level.FINE);
		Level level = Level.INFO;
		// WARNING becomes WARNING and ERROR becomes SEVERE, and both always carry a trace. Every
		// other severity is logged at INFO and carries a trace only when the logger accepts FINE.
		switch (status.getSeverity ())
		{
			case IStatus.WARNING : { level = Level.WARNING ; trace = true; break; }
			case IStatus.ERROR : { level = Level.SEVERE ; trace = true; break; }
		}
		
		// For an ERROR status with no exception, logged to a logger at INFO, the result is a
		// SEVERE record with a new Exception. That exception marks where the entry was reported,
		// not where it arose.
		logger.log(level, status.getMessage() + " (plugin " + plugin + ")", 
				// we're being very liberal about which trace they actually want
				!trace ? null : (status.getException () != null) ? status.getException() : new Exception(status.getMessage () + " (actual trace unavailable; reported to here)"));
	}
}
