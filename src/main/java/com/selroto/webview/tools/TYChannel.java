package com.selroto.webview.tools;

/** The distribution channel this build is labelled with, shown before the version name. */
public class TYChannel {
    private static final String CHANNEL = "Android ";

    public static String getChannel() {
        return CHANNEL;
    }
}
