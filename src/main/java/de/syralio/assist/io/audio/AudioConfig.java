package de.syralio.assist.io.audio;

public class AudioConfig {

	/**
	 * Mutable and process-wide, default 4. Any change affects every reader.
	 */
	public static int level = 4;

}
