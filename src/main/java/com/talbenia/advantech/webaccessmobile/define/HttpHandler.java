package com.talbenia.advantech.webaccessmobile.define;

// Define a callback interface
public interface HttpHandler {
    /**
     * method names the request that was answered; response is its JSON body, {"resStatus":1} when
     * the request failed.
     */
    void completion(String method, String response);
}
