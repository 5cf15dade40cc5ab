package com.velterel.mizucall;

/** The about tab. No tab adds it; TabAct's onTabChanged only asks for its instance. */
public class AboutTab
{
	public static AboutTab instance;
}
