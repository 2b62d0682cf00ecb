package com.jalrarex.chufaba.moudles.chat.video.util;

/**
 * The app's AsyncTask: the platform one, under the name the chat and photo code import.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
