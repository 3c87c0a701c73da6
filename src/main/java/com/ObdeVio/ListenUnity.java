/*
 * Singleton broadcast receiver that watches connectivity and headset events and forwards them to
 * callbacks. Both register methods add actions to one shared IntentFilter and re-register the same
 * receiver with the application context, and the netinit and headsetInit flags make repeated calls
 * do nothing. onReceive drops connectivity broadcasts whose state matches the last one and passes
 * the rest through onNetChange, which maps them to 0, 1 or 2. Headset events report 0 for
 * Bluetooth and 1 for wired. Both callbacks start as no-op objects, so events that arrive before
 * registration are dropped.
 */
package com.ObdeVio;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class ListenUnity extends BroadcastReceiver{

	private static final ListenUnity instance = new ListenUnity();
	static AudioManager mAudioManager = null;
	public static ListenUnity getInstance()
	{
		return instance;
	}
	private Context appcontext;
	IntentFilter intentFilter = new IntentFilter();
	boolean netinit = false;
	boolean headsetInit = false;

	/**
	 * 监听网络状态
	 */
	public void registerNetChange(Activity context,INetChange callback)
	{	if(netinit)
		{
			return;
		}
		// Only the first caller's application context is kept and used for all later register and
		// unregister calls.
		if(appcontext == null)
		{
			appcontext = context.getApplicationContext();
		}
		

		if(callback != null)
		{
			// A null callback keeps the previous one, which is initially a no-op, so the notify
			// calls never hit null.
			this.netCallback = callback;
		}

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registering the same receiver again adds a second filter, which would deliver each
		// broadcast twice, so an earlier registration is dropped first; the filter accumulates
		// actions from both register methods.
		unregisterQuietly();
		appcontext.registerReceiver(this, intentFilter);
		netinit = true;
		// onNetChange only records the first broadcast it sees without reporting it, so this call
		// supplies the initial state directly.
		netCallback.netChangeNotify(isNetWorkConnected());
	}
	
	/**
	 * Stops both kinds of listening and starts a fresh filter, so either register method begins
	 * again from empty. lastNetType and lastBroadcastType are not reset, so after re-registering
	 * the first change is reported.
	 */
	public void unregister()
	{
		try
		{
			appcontext.unregisterReceiver(this);
		}
		catch(Exception e)
		{
			
		}
		netinit = false;
		headsetInit = false;
		intentFilter = new IntentFilter();
	}
	
	/**
	 * 是否已连接网络，判断有网络连接还是WIFI连接
	 * @return 0：无网络连接 	1：数据连接		2：wifi连接
	 */
	public int isNetWorkConnected() {
    	// Uses the active network and requires it to be both available and connected. Wi-Fi gives
    	// 2, and any other connected type gives 1.
    	int res = 0;	//0-none,1-数据，2-wifi
        ConnectivityManager cm = (ConnectivityManager)appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkinfo = cm.getActiveNetworkInfo();           
            if(networkinfo != null && networkinfo.isAvailable() && networkinfo.isConnected()){
            	if(networkinfo.getType() == ConnectivityManager.TYPE_WIFI){
            		res = 2;
            	}else{
            		res = 1;
            	}
            }
            
        }
        return res;
    }
	
	public void registerHeadsetChange(Activity context,IHeadsetChange callback){
		
		if(headsetInit)
		{
			return;
		}
		
		if(appcontext == null)
		{
			appcontext = context.getApplicationContext();
		}
		if(callback != null)
		{
			this.headsetCallback = callback;
		}
		//监听蓝牙耳机状态
		
		intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		//监听手机耳机状态
		intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		// Same re-registration as for the network; the filter still carries the network action if
		// it was added earlier.
		unregisterQuietly();
		appcontext.registerReceiver(this, intentFilter);
		headsetInit = true;
	}
	
	private void unregisterQuietly()
	{
		try {
			appcontext.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			// not registered yet
		}
	}

	private boolean hasInit	= false;
	public void unregisterNetchange()
	{
		try {
			// The receiver is shared: while the headset is listened to it stays registered, and
			// the network action leaves the filter, so onReceive drops the network broadcasts.
			if(appcontext != null && !headsetInit)
			{
				appcontext.unregisterReceiver(this);
			}
			netinit = false;
		} catch (IllegalArgumentException e) {
		}
		// onReceive consults this rebuilt filter, while the registered filter stays as it was
		// until the next register call.
		intentFilter = new IntentFilter();
		if(headsetInit)
		{
			intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		}
	}

	/**
	 * 网络状态变化
	 */
	INetChange netCallback = new INetChange(){
		@Override public void netChangeNotify(int netState) { 	}
	};


	/**
	 * 耳机变化
	 * headsetChange(1)为手机耳机，headsetChange(0)为蓝牙耳机
	 */
	IHeadsetChange headsetCallback = new IHeadsetChange(){
		@Override public void headsetChange(int state) { 	}
	};
	
	private AtomicBoolean noNetWorkNotify = new AtomicBoolean(false);
	/**
	 * -3 is a sentinel for "nothing seen yet", distinct from -1 and the ConnectivityManager type
	 * constants.
	 */
	private int lastNetType = -3;
	private int lastBroadcastType = -3;
	public	void onNetChange(int type)
	{   
		// Example: WIFI (1) arrives first, so lastNetType becomes 1 and nothing is reported; a
		// later MOBILE (0) reports 1.
		if(lastNetType == -3){
			lastNetType = type; 
			return;
		}
		// Any other type is not reported but is still recorded below.
		switch(type)
		{
		case ConnectivityManager.TYPE_MOBILE:
			netCallback.netChangeNotify(1);
			break;
		case ConnectivityManager.TYPE_WIFI:
			netCallback.netChangeNotify(2);
			break;
		case -1:
			// 无网络
			netCallback.netChangeNotify(0);
			break;
		}
		lastNetType =  type;//记录上一次联网状态
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
			// Integer.MIN_VALUE as the default means a missing extra matches neither state.
			// Connecting and disconnecting states are ignored, and the callback cannot tell
			// connect from disconnect.
			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, Integer.MIN_VALUE);
			if(state == BluetoothHeadset.STATE_CONNECTED || state == BluetoothHeadset.STATE_DISCONNECTED){				
				headsetCallback.headsetChange(0);
			}
		}else if(action==ConnectivityManager.CONNECTIVITY_ACTION
        			||(action!=null&&action.equals(ConnectivityManager.CONNECTIVITY_ACTION)))
        {
        	// After unregisterNetchange the receiver may stay registered for headset events, so
        	// connectivity broadcasts are dropped here.
        	if(!intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
        	{
        		return;
        	}
        	

        	int networkState = NetUtils.getNetWorkState(context);

        	// lastBroadcastType starts at -3, so the first state always passes; repeats of the
        	// same state are ignored.
        	if(lastBroadcastType != networkState )
        	{
        		lastBroadcastType = networkState;
        		onNetChange(networkState);
        	}
        	
        	
        } else if (action.equals(AudioManager.ACTION_HEADSET_PLUG)){
        	// Plug-out (0) and plug-in (1) both report 1. A missing extra or any other state value
        	// is ignored.
        	if (intent.hasExtra("state")) {
        		int state = intent.getIntExtra("state", 0);
        		if (state == 0 || state == 1) {
        			headsetCallback.headsetChange(1);
        		}
        	}
        	
        }
	}
}
