package com.seltetec.openDoor;

public interface OnOpenDoorDataUpdate {
	/**
	 * 开门记录上传完成
	 * @param isUpdate 上传是否成功
	 * @param openDoorTime 本次开门时间戳
	 */
	public void upDate(boolean isUpdate, long openDoorTime);
}
