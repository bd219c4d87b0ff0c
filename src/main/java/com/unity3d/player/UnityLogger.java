/*
 * Forwards messages to the Android log under the tag "Unity", printing only error and warning
 * levels, and nothing while loggingDisabled is set.
 */
package com.unity3d.player;

import android.util.Log;

final class UnityLogger
{
	protected static boolean loggingDisabled = false;

	protected static void Log(int logLevel, String s)
	{
		if(loggingDisabled)
			return;

		// Only errors and warnings are printed
		if(logLevel == Log.ERROR)
			Log.e("Unity", s);
		if(logLevel == Log.WARN)
			Log.w("Unity", s);
	}
}
