package de.syralio.assist.io.audio;

import android.media.AudioManager;

public class AudioConfig {

	/**
	 * The stream the chirps play on. Mutable and process-wide, default STREAM_ALARM. Any change
	 * affects every reader.
	 */
	public static int streamType = AudioManager.STREAM_ALARM;

}
