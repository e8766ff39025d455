/*
 * Shared integer constants: image layer count, call stack depth, download states and message speed
 * levels, with states and speeds numbered from zero.
 */
package net.torrario.avg.atled;

public class TData {
	public static final int ImageLayerCount = 7;

	public static final int CallStackSize = 8;

	// Download states
	public static final int DownloadedFilesNone = 0;
	public static final int DownloadedFilesTryal = 1;
	public static final int DownloadedFilesComplete = 2;

	// Message speeds
	public final static int MesSpeedSlow = 0;
	public final static int MesSpeedNormal = 1;
	public final static int MesSpeedFast = 2;
}
