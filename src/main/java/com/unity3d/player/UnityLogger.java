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
		if(logLevel == 6)
			Log.e("Unity", s);
		if(logLevel == 5)
			Log.w("Unity", s);
	}
}
