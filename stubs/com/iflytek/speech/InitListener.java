/*
 * Stand-in for the speech engine SDK's InitListener (the vendor SDK is not available here):
 * told once, after a SpeechSynthesizer is made, that the engine is ready (code 0 = ok).
 */
package com.iflytek.speech;

public interface InitListener {
	void onInit(ISpeechModule module, int code);
}
