/*
 * Wraps a speech synthesizer that reads book text aloud behind one shared instance, tracking a
 * listen state and a read speed kept in shared preferences. initRead creates the synthesizer,
 * whose readiness arrives later as an INIT_FINISH broadcast; after that, startRead speaks,
 * pauseRead and resumeRead toggle playback, and stopRead releases the synthesizer and saves the
 * speed. A finished passage is reported as a READ_FINISH broadcast. Both broadcasts carry the
 * engine code in the extra code and set the state to waiting. After stopRead, initRead must be
 * called again before speaking.
 */
package com.welrivio.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.welrivio.sdk.data.ResourceExchange;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;

public class SpeechManager 
{
	private static final String TAG = "SpeechManager";
	
	public static final int LISTEN_BOOK_STATE_NONE = 0;
    public static final int LISTEN_BOOK_STATE_PLAY = 1;
    public static final int LISTEN_BOOK_STATE_PAUSE = 2;
    public static final int LISTEN_BOOK_STATE_INIT = 3;
    public static final int LISTEN_BOOK_STATE_WAITING = 4; //听书播放完 || 听书模块初始化完成后
	public static final int LISTEN_BOOK_STATE_ERROR = 5;
	
	public static final String READ_FINISH = "read_finish";
	public static final String INIT_FINISH = "init_finish";
	
	private static SpeechManager speechManager;
    private SpeechSynthesizer mTts;
    
    private Context mContext;
    private int mListenBookState = LISTEN_BOOK_STATE_NONE;
    private SharedPreferences prefs;
    /**
     * Sent to the synthesizer as text; it is 60 until the stored READ_SPEED value is read in the
     * constructor.
     */
    private int mReadSpeed = 60;

	//读取阅读速率SharedPreferences
	
    private SpeechManager(Context context)
    {
    	this.mContext = context;
    	SpeechUtility.getUtility(mContext).setAppid("YOUR_IFLYTEK_APPID");
    	// The name of the preferences file is a string resource whose id is looked up through
    	// ResourceExchange.
    	prefs = context.getSharedPreferences(context.getString(ResourceExchange.instance(mContext).getstring("prefs_iqiyoo")),
				Context.MODE_PRIVATE);
    	mReadSpeed = prefs.getInt("READ_SPEED", 60);
    }
    
    public static SpeechManager getInstance(Context context)
    {
    	// The context given on the first call is kept for the life of the instance; later calls
    	// ignore their argument.
    	if(speechManager == null)
    	{
    		speechManager = new SpeechManager(context);
    	}
    	return speechManager;
    }
    
    public int getListenBookState()
    {
		return mListenBookState;
    }
    
    /**
     * @Title: initRead
     * @Description: 初始化听书，这个函数是异步的，需要对广播INIT_FINISH进行接收
     * 然后再进行后续的操作。
     */
	public boolean initRead()
	{
		boolean isInited = true;
		// Returns true only when a synthesizer already exists; a new one returns false because it
		// is not ready until onInit runs.
		if(mTts != null)
			return isInited;
		mTts = new SpeechSynthesizer(mContext, mTtsInitListener);
		mListenBookState = LISTEN_BOOK_STATE_INIT;
		isInited = false;	
		
		// The engine type comes from the engine_preference setting and defaults to local; voice,
		// volume and pitch are fixed.
		mTts.setParameter("engine_type", prefs.getString("engine_preference", "local"));
		//设置发音人
		mTts.setParameter("voice_name", "xiaoyan");
		//设置合成音量
		mTts.setParameter("volume", "60");
		//设置合成音调
		mTts.setParameter("pitch", "60");
		
		String mSpeedString = Integer.toString(mReadSpeed);
		int retval = mTts.setParameter("speed", mSpeedString);
		Log.i(TAG, "initRead:" + retval);
		
		
		return isInited;
	}
	
	/**
	 * @Title: destory
	 * @Description: 当要退出阅读器时，调用该函数，
	 * 如果此时正在播放，将会停止播放，并释放资源。
	 * 给该类赋为空值。这样下次再进入阅读器，会重新开 始初始化。
	 */
	
	public void destory()
	{
		// Stops and releases speech if a synthesizer exists, then clears the shared reference so
		// the next getInstance builds a new instance with the context it is given.
		if(speechManager != null){
			if(mTts != null)
				stopRead();
			speechManager = null;
		}else
		{
			return;
		}
	}
    
	/**
	 * @Title: isSpeaking
	 * @Description: 判断朗读控件是否正在朗读
	 */
	public boolean isSpeaking()
	{
		if(mTts != null&&mTts.isSpeaking())
			return true;
		else
			return false;
	}
	
	
	/**
	 * @Title: startRead
	 * @Description: 开始朗读
	 * 
	 * 用startSpeaking开始播放，进行式更新语速
	 */
    public boolean startRead(String txt)
    {
    	boolean isSpeaking = true;
    	// Nothing starts while speech is already playing or before initRead; both cases return
    	// false and leave the state unchanged.
    	if(mTts!=null&& !mTts.isSpeaking())
    	{
	    	Log.i(TAG, "startRead:" + txt.length());
	    	//只有当前阅读速度与设定阅读速度不同，才重新设置
	    	String txtSpeed = Integer.toString(mReadSpeed);
	    	// A speed changed through setReadSpeed therefore takes effect at the next startRead.
	    	if(txtSpeed.equals(mTts.getParameter("speed")) == false)
	    		mTts.setParameter("speed", txtSpeed);
	    	
	    	int retval = mTts.startSpeaking(txt, mTtsListener);
	    	// A return code of 0 means speaking started; any other code sets the error state and
	    	// returns false.
	    	if(retval == 0)
	    		mListenBookState = LISTEN_BOOK_STATE_PLAY;
	    	else
	    	{
	    		isSpeaking = false;
	    		mListenBookState = LISTEN_BOOK_STATE_ERROR;
	    	}
	    	
    	}
    	else
    	{
    		
    		isSpeaking = false;
    	}
    		
    	return isSpeaking;
    }
    
    
    /**
     * @Title: stopRead
     * @Description: 停止朗读
     * 
     * 调用了stopSpeaking以及destory，释放了资源，下次再重新初始化。
     */
    public boolean stopRead()
    {
    	// The state is reset even when there is no synthesizer to stop.
    	mListenBookState = LISTEN_BOOK_STATE_NONE;
    	if(mTts != null){
    		mTts.stopSpeaking(mTtsListener);
    		mTts.destory();
    		mTts = null;
    		//当停止时，保存阅读速度到SharedPreferences里面
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("READ_SPEED", mReadSpeed);
    		// commit writes synchronously, so the speed is stored before stopRead returns.
    		editor.commit();
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * @Title: pauseRead
     * @Description: 暂停朗读
     * 
     * 调用暂停，此时播放暂停，但是并未改变mTts的可用性，即不释放资源。
     */
    public boolean pauseRead()
    {
    	if(mTts == null)
    		return false;
    	else{
    		int retval = mTts.pauseSpeaking(mTtsListener);
    		Log.i(TAG, "pauseRead:" + retval);
    		// The state changes whatever pauseSpeaking returns; its code is only logged.
    		mListenBookState = LISTEN_BOOK_STATE_PAUSE;
    		return true;
    	}
    }
    /**
     * @Title: resumeRead
     * @Description: 恢复朗读
     * 
     * 调用恢复函数，此时恢复朗读，更改状态。
     */
    public boolean resumeRead()
    {
    	if(mTts == null)
    		return false;
    	else{
    		int retval = mTts.resumeSpeaking(mTtsListener);
    		Log.i(TAG, "resumeRead:" + retval);
    		mListenBookState = LISTEN_BOOK_STATE_PLAY;
    		return true;
    	}
    }
    
    /**
     * @Title: setReadSpeed
     * @Description: 设置阅读速度，仅在已初始化时生效，未初始化时返回false。
     */
    public boolean setReadSpeed(int index)
    {
    	int result = index;
    	// The value is stored unchecked, and only while a synthesizer exists; it reaches the
    	// engine at the next startRead.
    	if(mTts == null)
    		return false;
    	else
    	{
    		mReadSpeed = result;
    		return true;
    	}
    }
    
    public int getReadSpeed()
    {
    	
    	return mReadSpeed;
    }
    
	/**
	 *  Speakling 设置初始化监听器。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(ISpeechModule arg0, int code) {
			//当异步初始化完成后，发送初始化广播
			 Intent intent=new Intent(INIT_FINISH);
			 intent.putExtra("code", code);
			 // The state becomes WAITING before the broadcast is sent, so a receiver that queries
			 // getListenBookState sees it ready.
			 mListenBookState = LISTEN_BOOK_STATE_WAITING;
			 mContext.sendBroadcast(intent);
		}
	};
	
	
	/**
	 * 听书模块监听者
	 */
	private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {
		
		@Override
		public void onSpeakResumed() throws RemoteException {
			Log.i(TAG, "onSpeakResumed.");
		}
		
		@Override
		public void onSpeakPaused() throws RemoteException {
			Log.i(TAG, "onSpeakPaused.");
		}
		
		@Override
		public void onSpeakBegin() throws RemoteException {
			Log.i(TAG, "onSpeakBegin");
		}
		
		@Override
		public void onSpeakProgress(int percent) throws RemoteException {
		}
		
		@Override
		public void onCompleted(int code) throws RemoteException {
			Log.i(TAG, "onCompleted code =" + code);
			Intent intent=new Intent(READ_FINISH);
			intent.putExtra("code", code);
			// A finished passage returns the state to WAITING, the same as after init.
			mListenBookState = LISTEN_BOOK_STATE_WAITING;
			mContext.sendBroadcast(intent);
		}
		
		@Override
		public void onBufferProgress(int percent) throws RemoteException {

		}
	};


}
