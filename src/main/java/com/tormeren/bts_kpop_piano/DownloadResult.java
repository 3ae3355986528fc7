package com.tormeren.bts_kpop_piano;

import java.io.File;

/**
 * The outcome of one download: the local file, or null when the download failed.
 */
final class DownloadResult {

	final File file;

	DownloadResult(File file) {
		this.file = file;
	}
}
