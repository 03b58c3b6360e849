package com.talrifen.util;

/**
 * A plugin view's pixels (ARGB_8888) for the engine, which reads these fields by name.
 */
public class ImageDescription {
	public int width;
	public int height;
	public byte[] image_data;
}
