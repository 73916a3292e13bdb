/*
 * Serializable record of one attachment, linked to its message through msgId. It holds the local
 * file, title, content type, thumbnail and aspect ratio, and the server copy sits in a nested
 * AttachmentData. The accessors are plain and nothing is validated.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/** A file attached to a message; state is an AttachmentConstants.AttachmentState ordinal. */
public class AttachmentBean implements Serializable {
	private String attachmentId;
	private String msgId;
	/**
	 * The value is stored as an ordinal, so reordering the enum's constants would change the
	 * meaning of values already stored.
	 */
	private int state;
	private String fileLocation;
	private String title;
	private String contentType;
	private String thumbnail;
	private float imageRatio;
	/**
	 * Where the server copy can be fetched; null until it is set.
	 */
	private AttachmentData original;

	public String getAttachmentId() { return attachmentId; }
	public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
	public String getMsgId() { return msgId; }
	public void setMsgId(String msgId) { this.msgId = msgId; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public String getFileLocation() { return fileLocation; }
	public void setFileLocation(String fileLocation) { this.fileLocation = fileLocation; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public float getImageRatio() { return imageRatio; }
	public void setImageRatio(float imageRatio) { this.imageRatio = imageRatio; }
	public AttachmentData getOriginal() { return original; }
	public void setOriginal(AttachmentData original) { this.original = original; }
}
