// Stand-in for the Appsee session-recording SDK: does nothing.
package com.appsee;

public class Appsee {

    public static void start(String apiKey) {
    }
}
