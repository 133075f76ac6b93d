/*
 * Declares an empty class with no members.
 */
package com.dormerel.android.view.dialog;

public class EsurfingOnlineChatDialog {
}
