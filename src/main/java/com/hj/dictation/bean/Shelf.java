/*
 * Plain holder whose two public fields are set by the constructor and stay mutable.
 */
package com.hj.dictation.bean;

/**
 * 书架上的一格：一个节目，系统节目上锁不可取消订阅；pro为null时是“添加”格
 */
public class Shelf {
	public boolean isLocked;
	public Program pro;

	public Shelf(boolean isLocked, Program pro) {
		this.isLocked = isLocked;
		this.pro = pro;
	}
}
