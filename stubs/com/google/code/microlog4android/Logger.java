// A small stand-in for microlog4android's Logger, written for this project.
package com.google.code.microlog4android;

/**
 * The app keeps Logger fields but calls no logging method on them.
 */
public class Logger {
}
