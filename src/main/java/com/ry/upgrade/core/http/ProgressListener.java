/*
 * Callbacks for a streamed download: update for each chunk read, onComplete at end of stream, and
 * onError on failure.
 */
package com.ry.upgrade.core.http;

public interface ProgressListener {

	public void update(byte[] bytes,long progress, long max, int count);
	
	public void onError(Exception e);

	public void onComplete();
}
