package app.ui;

/** UI state flags shared between screens. */
public final class AppState
{
	public static boolean phoneDestroyed; // the dialer fragment was destroyed
}
