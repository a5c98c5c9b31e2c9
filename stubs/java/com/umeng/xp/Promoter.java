package com.umeng.xp;

/**
 * Stand-in for the ad SDK's Promoter (com.umeng.xp), which can't be had here: one ad with the
 * fields the app reads. The stand-in service never delivers any.
 */
public class Promoter {
	public String title;
	public String ad_words;
	public String icon;
	public String img;
	public String url;
	public int display_type;
}
