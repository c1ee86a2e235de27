package com.leo.ydtoys.Controler.jgremoter;

/** A command for the car and how long it runs, in ms. */
public class CMDAction {
	public String cmd;
	public int time;

	public CMDAction(String cmd, int time) {
		this.cmd = cmd;
		this.time = time;
	}
}
