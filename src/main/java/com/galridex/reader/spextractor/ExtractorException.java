/*
 * Checked exception carrying only a message; GalridexStreamExtractor hands it to its listener
 * instead of throwing it.
 */
package com.galridex.reader.spextractor;

/**
 * Why a stream extraction failed.
 */
public class ExtractorException extends Exception {

    public ExtractorException(String message) {
        super(message);
    }
}
