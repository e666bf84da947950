/*
 * Returns a microlog4android Logger for a class; each call also overwrites the shared static field
 * with it.
 */
package com.zalretro.bms.util;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class RLogger {
	
	private static Logger logger;

	@SuppressWarnings("rawtypes")
	public static Logger getLogger(Class clazz) {
		logger = LoggerFactory.getLogger(clazz);
		return logger;
	}
}
