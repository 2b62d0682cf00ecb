/*
 * Counts bytes while a multipart body is written: writeTo wraps the destination in a fresh
 * ProgressOutputStream, which forwards each write and then reports the running total to the
 * listener, so every writeTo call restarts the count at zero.
 */
package com.jalrarex.common.http.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream stream) throws IOException {
		super.writeTo(new ProgressOutputStream(stream, listener));
	}

	public interface ProgressListener {
		void onProgress(long transferred);

		void onComplete(long totalTransferred);
	}

	public static class ProgressOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public ProgressOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			transferred = 0;
		}

		/**
		 * Overridden so a block reaches the wrapped stream in one call; FilterOutputStream's
		 * default would split it into single-byte writes through write(int).
		 */
		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			out.write(buffer, offset, length);
			transferred += length;
			listener.onProgress(transferred);
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			transferred++;
			listener.onProgress(transferred);
		}

	}
}
