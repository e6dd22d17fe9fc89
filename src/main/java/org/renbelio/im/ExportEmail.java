package org.renbelio.im;

import com.syratec.ac.util.TranscriptUtil;

/**
 * Exports an email interaction for the agent who asks for it: the original email and the replies
 * sent on it are written as the interaction's transcript file under the FTP path, which the agent
 * downloads from the same path under the URL path.
 */
public class ExportEmail {

	/**
	 * Returns the export's URL, or null when the interaction is not found or the file can not be
	 * written. agentEmail is the address the original was received for, as in the transcript.
	 */
	public String processEmail(Long tenantId, String agentEmail, String interactionId) {
		String file = TranscriptUtil.saveEmailTranscriptToFile(tenantId, interactionId, agentEmail, "", true);
		return file == null ? null : StartupProperties.getInstance().getURL_path() + "/" + file;
	}
}
