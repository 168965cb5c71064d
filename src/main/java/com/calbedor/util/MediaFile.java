package com.calbedor.util;

/**
 * <p>Title: MediaFile</p>
 * <p>Description: MediaFile</p>
 */
public class MediaFile {
}
