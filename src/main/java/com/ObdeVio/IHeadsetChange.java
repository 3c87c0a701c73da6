package com.ObdeVio;

/**
 * 耳机变化，由游戏实现
 */
public interface IHeadsetChange {
	/**
	 * @param state 1：手机耳机 	0：蓝牙耳机
	 */
	void headsetChange(int state);
}
