/*
 * A program held as public fields named after the ProConst keys. JsonProvider fills the fields
 * directly, and the class is Serializable so it can be passed as an Intent extra.
 */
package com.hj.dictation.bean;

import java.io.Serializable;

/**
 * 节目（听写课程），字段见ProConst
 */
public class Program implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ID;
	public String Name;
	public String Logo;
	public String Lang;
	public String Summary;
	public String Level;

	public String getId() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getLogo() {
		return Logo;
	}

	public String getSummary() {
		return Summary;
	}

	public String getLevel() {
		return Level;
	}
}
