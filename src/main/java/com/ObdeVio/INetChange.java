package com.ObdeVio;

/**
 * 网络状态变化，由游戏实现
 */
public interface INetChange {
	/**
	 * @param netState 0：无网络连接 	1：数据连接		2：wifi连接
	 */
	void netChangeNotify(int netState);
}
