package com.jalrarex.chufaba.util.image;

/**
 * The image helpers of ImageUtils2 under a shorter name.
 */
public class ImageUtils extends ImageUtils2 {
}
