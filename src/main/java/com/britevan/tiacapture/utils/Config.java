/*
 * Holds the relative directory names for captured images and videos.
 */
package com.britevan.tiacapture.utils;

public class Config {

    public static final String IMAGE_DIRECTORY_NAME = "TiaCapture/images";
    public static final String VIDEOS_DIRECTORY_NAME = "TiaCapture/videos";

}
