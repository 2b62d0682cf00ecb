package com.jalrarex.chufaba.util.image;

/**
 * The user image store, ImageUtils2.UserImage, as a class of its own.
 */
public class UserImage extends ImageUtils2.UserImage {
}
