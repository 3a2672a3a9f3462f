package com.parse;

import java.net.MalformedURLException;
import java.net.URL;

/** Test helper: points the Parse SDK at another server address with the given first retry delay; returns the address used before. */
public class ServerSwitch {

    public static String pointAt(String server, long retryDelay) throws MalformedURLException {
        String before = ParseRESTCommand.server.toString();
        ParseRESTCommand.server = new URL(server);
        ParseRequest.setDefaultInitialRetryDelay(retryDelay);
        return before;
    }
}
