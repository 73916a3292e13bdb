/*
 * Serializable wrapper around one URL string, nested in AttachmentBean as its original.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/** Server side of an attachment: where the uploaded file can be fetched. */
public class AttachmentData implements Serializable {
	private String url;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
