/*
 * Holds an uploaded file with its display filename and upload id; there are no setters, so the
 * fields stay fixed after construction.
 */
package org.renbelio.im;

import java.io.File;

public class EmailAttachment {
	
	private File file;
	private String filename;
	private String uploadId;
	
	public EmailAttachment(File file, String filename,String uploadId){
		this.file = file;
		this.filename = filename;
		this.uploadId = uploadId;
	}

	public File getFile() {
		return file;
	}

	public String getFilename() {
		return filename;
	}

	public String getUploadId() {
		return uploadId;
	}
}
