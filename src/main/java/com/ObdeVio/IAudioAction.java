/*
 * Callback contract for audio actions: start and finish of in-ear monitoring, listen volume, and
 * recording into a cache directory.
 */
package com.ObdeVio;

/**
 * 音频相关接口
 */
public interface IAudioAction{
	/**
	 * 开始耳返
	 */
	public abstract void startBroad(boolean isVoiceProcess);
	
	public abstract void broadFinish();

	public abstract void listenVolume(double percent);
	

	/**
	 * 开始录音
	 */
	public abstract void startRecord(boolean isStereo, String cacheDir);

	public abstract void stopRecord();
}
