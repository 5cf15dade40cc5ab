package com.velterel.mizucall;

/** The speed-dial tab. No tab adds it; TabAct's onTabChanged only asks for its instance. */
public class SpeedDial
{
	public static SpeedDial instance;
}
