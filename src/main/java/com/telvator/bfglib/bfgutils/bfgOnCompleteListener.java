package com.telvator.bfglib.bfgutils;

import org.json.JSONArray;

/**
 * The outcome of an asynchronous SDK call.
 */
public interface bfgOnCompleteListener<T>
{
    void onSuccess(T result);

    void onFailed(String errorMessage, JSONArray arguments);
}
