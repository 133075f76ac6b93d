/*
 * Stand-in for the speech engine SDK's module type (the vendor SDK is not available here).
 * Only the type is used.
 */
package com.iflytek.speech;

public interface ISpeechModule {
}
