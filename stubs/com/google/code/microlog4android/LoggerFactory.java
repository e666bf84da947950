// A small stand-in for microlog4android's LoggerFactory, written for this project.
package com.google.code.microlog4android;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger();
    }
}
