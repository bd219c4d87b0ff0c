/*
 * Holds the conditions for running the player: a process-wide flag for whether native code is
 * loaded, plus per-instance focus, pause, foreground and disabled flags.
 */
package com.unity3d.player;

final class UnityPlayerState
{
	private static boolean bNativeLoaded;

	static void SetNativeLoaded_True() {
		UnityPlayerState.bNativeLoaded = true;
	}
	static void SetNativeLoaded_False() {
		UnityPlayerState.bNativeLoaded = false;
	}
	static boolean IsLoaded() {
		return UnityPlayerState.bNativeLoaded;
	}

	private boolean hasFocus    = false;
	private boolean disabled    = false;
	/**
	 * Starting paused means isReadyToRun stays false until setPaused(false) is called.
	 */
	private boolean bPaused      = true;
    private boolean inForeground = false;

	final void setHasFocus(boolean bHasFocus) {
		hasFocus = bHasFocus;
	}
	final void setPaused(boolean pause) {
		bPaused = pause;
	}
	final boolean isPaused() {
		return bPaused;
	}
    final void setInForeground(boolean fg) { inForeground = fg; }
    final boolean isInForeground() { return inForeground; }
	final void setDisabled(boolean disable) {
		disabled = disable;
	}
	/**
	 * secondaryDisplay stands in for window focus: when loaded, unpaused and enabled but
	 * unfocused, the result is true only if secondaryDisplay is true. inForeground plays no part
	 * here.
	 */
	final boolean isReadyToRun(boolean secondaryDisplay) {
		return UnityPlayerState.IsLoaded() && (hasFocus || secondaryDisplay) && !bPaused && !disabled;
	}
	final boolean isDisabled() {
		return disabled;
	}

	@Override
	public final String toString() {
		return super.toString();
	}
}
