/*
 * Implementers must handle both buttons, since each has its own callback.
 */
package com.hj.dictation.data;

/**
 * 确认/取消对话框的按钮回调
 */
public interface OnDialogButtonClick {
	public void onPositiveButtonClick();

	public void onNegativeButtonClick();
}
