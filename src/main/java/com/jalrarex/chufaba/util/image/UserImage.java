package com.jalrarex.chufaba.util.image;

/**
 * The user image store, ImageUtils.UserImage, as a class of its own.
 */
public class UserImage extends ImageUtils.UserImage {
}
