package com.mirotro.sdk.android.MirotroUserV2.Channel;

/**
 * One login channel of the server profile.
 */
public class MirotroLoginConfig {
    public String ChannelName = "";
    // The channel class that the game ships, a MirotroLoginProxy.
    public String className = "";
    public boolean status = false;
    public String Extension1 = "";
}
