package com.talbenia.advantech.webaccessmobile.define;

// Define a callback interface
public interface HttpHandler {
    /**
     * Both values are JSON strings, one for success and one for failure.
     */
    void completion(String successJson, String failureJson);
}
