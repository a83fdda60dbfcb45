package com.telvator.bfglib.bfgutils;

/**
 * An object read from JSON that can tell whether what it read is complete.
 */
public interface JsonValidator
{
    boolean jsonIsValid();
}
