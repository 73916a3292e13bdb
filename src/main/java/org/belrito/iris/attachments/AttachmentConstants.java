/*
 * Holds the shared attachment values: the body text of an attachment message and the states that
 * beans store as ordinals. It also holds a holder for a thumbnail location and its aspect ratio.
 */
package org.belrito.iris.attachments;

/** Attachment constants: the body of attachment messages, the stored states and thumbnail data. */
public final class AttachmentConstants {

	/** Body of a message that carries an attachment. */
	public static final String ATTACHMENT_BODY = "[attachment]";

	private AttachmentConstants() {
	}

	/** Attachment states; AttachmentBean stores the ordinal, so the order is the stored value. */
	public enum AttachmentState {
		/**
		 * Appending at the end keeps stored values valid; reordering or inserting changes the
		 * meaning of states already stored, for example STATE_UPLOAD_ERROR at ordinal 3.
		 */
		STATE_NONE, STATE_UPLOAD_INPROGRESS, STATE_UPLOADED, STATE_UPLOAD_ERROR, STATE_DOWNLOAD_INPROGRESS, STATE_DOWNLOADED, STATE_DOWNLOAD_ERROR
	}

	/** Thumbnail of an image attachment: its path and width / height ratio. */
	public static class ThumbnailOptions {
		private final String thumbnail;
		private final float imageRatio;

		public ThumbnailOptions(String thumbnail, float imageRatio) {
			this.thumbnail = thumbnail;
			this.imageRatio = imageRatio;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public float getImageRatio() {
			return imageRatio;
		}
	}
}
