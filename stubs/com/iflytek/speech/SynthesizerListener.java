/*
 * Stand-in for the speech engine SDK's synthesizer callback (the vendor SDK is not available
 * here). Callers extend the nested Stub.
 */
package com.iflytek.speech;

import android.os.RemoteException;

public interface SynthesizerListener {
	void onSpeakBegin() throws RemoteException;

	void onSpeakPaused() throws RemoteException;

	void onSpeakResumed() throws RemoteException;

	void onSpeakProgress(int percent) throws RemoteException;

	void onBufferProgress(int percent) throws RemoteException;

	void onCompleted(int code) throws RemoteException;

	public static abstract class Stub implements SynthesizerListener {
	}
}
