/*
 * Static fields, shared app-wide, hold the channel to play: one url, title and user agent, or a
 * server list when multiUrl is set.
 */
package com.alnobex.spacetv.Util;

import org.json.JSONArray;

/**
 * The channel that the player shows, set before PlayerActivity starts. matchLinks holds one
 * {server_url, server_name, server_ua} object per server.
 */
public class Config {
    public static boolean multiUrl;
    public static JSONArray matchLinks;
    public static String channelTitle;
    public static String channelUrl;
    public static String channelUa;
}
