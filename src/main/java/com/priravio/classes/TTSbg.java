/*
 * Declares a native WAV-making routine and loads its library when the class initializes.
 */
package com.priravio.classes;

public class TTSbg
{
    public static native long makeWav(String vl, long pos, String dstName, String langName);
	
	static {
		System.loadLibrary("ttsbglib");
	}
}
