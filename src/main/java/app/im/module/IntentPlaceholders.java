/*
 * Provides three named constants, one Intent and two strings, each fixed to null.
 */
package app.im.module;

import android.content.Intent;

public class IntentPlaceholders {

	public static final Intent emptyIntent = null;
	public static final String emptyAction = null;
	public static final String emptyExtra = null;
}
