package com.ralvavia.ephsp.common;

import java.util.Arrays;
import java.util.List;

/**
 * Treats a path or URL as audio when its lowercased extension is in AUDIO_TYPES, so "clip.MP3"
 * counts and a name without an extension does not.
 */
public class MediaFileUtils {
	private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "amr", "wav", "m4a", "aac", "ogg", "3gpp");

	public static boolean isAudioFileType(String pFilePath) {
		return AUDIO_TYPES.contains(FileUtils.getFileFormat(pFilePath).toLowerCase());
	}
}
