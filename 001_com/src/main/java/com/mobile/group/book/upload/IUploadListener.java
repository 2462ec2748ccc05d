/*
 * Declares upload callbacks for start, progress, completion with a URL and file path, and error;
 * the last three also pass a Message.
 */
package com.mobile.group.book.upload;

import com.mobile.group.book.ott.types.Message;

public interface IUploadListener {
	public void onPreExecute();

	public void onProgress(int progress, Message message);

	public void onComplete(String url, String currentFilePath,
			Message message);

	public void onError(Message message);
}
