/*
 * Holds the SourceType enum, which maps progressive download to 0 and streaming to 1.
 */
package com.qualara.sdk.video;

public interface VideoDataSource {
	enum SourceType {
		progressiveDownload(0),
		streaming(1);

		public final int sourceType;

		SourceType(int sourceType) {
			this.sourceType = sourceType;
		}
	}
}
