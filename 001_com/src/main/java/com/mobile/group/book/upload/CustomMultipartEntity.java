/*
 * Reports upload progress by wrapping the stream the multipart body is written to with a counter
 * that calls the listener after every write. The count is cumulative within one writeTo call,
 * since each call builds a new counting stream.
 */
package com.mobile.group.book.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 上传用的multipart实体, 写出时把已写出的总字节数报给ProgressListener (HttpMultipartPost据此算进度)
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A fresh stream per call means a repeated write starts counting from zero again.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener {
		/**
		 * @param num 到目前为止已写出的字节数
		 */
		void transferred(long num);
	}

	/**
	 * 数着写出的字节, 每写一次报一次
	 */
	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// Counted only after the delegate write returns, so a write that throws is not
			// counted.
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			// Single-byte writes also trigger one callback each.
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
