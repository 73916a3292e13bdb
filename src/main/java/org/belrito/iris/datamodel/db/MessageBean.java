/*
 * Mutable chat message that is also a ChatItem, so conversation lists hold the same objects that
 * MessageStore keeps. Nothing is validated. Whoever sends or fetches a message sets isSender, read
 * and status on it. The copy constructor gives a snapshot whose lists can change without touching
 * the source.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;

import org.belrito.iris.model.ChatItem;

import java.util.ArrayList;
import java.util.List;

/** A chat message as stored in MessageStore and exchanged with the server (Gson field names). */
public class MessageBean implements ChatItem {
	/**
	 * Values for status. Because sent is 0, a newly built bean counts as sent until setStatus
	 * changes it.
	 */
	public static final int STATUS_SENT = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_FAILED = 2;

	private String msgId;
	/**
	 * The conversation the message belongs to; fetchNewMessages clears it for types that do not
	 * start with "group".
	 */
	private String windowId;
	private String type;
	private String customType;
	private String to;
	private String from;
	private String domain;
	private String body;
	private String lang;
	private String contactId;
	private long createdTs;
	/**
	 * True for messages this user sent; sendMessage sets it to true and fetched messages set it to
	 * false.
	 */
	private boolean isSender;
	private boolean read;
	/**
	 * Holds one of the STATUS_ values; sendMessage moves it from STATUS_SENDING to STATUS_SENT or
	 * STATUS_FAILED.
	 */
	private int status;
	/**
	 * Two separate member lists, one of named ChatMember pairs and one of bare JIDs; nothing here
	 * keeps them in step.
	 */
	private List<ChatMember> memberList;
	private List<JID> members;
	private List<AttachmentBean> attachments;
	private String participant;
	private String guestFirst;
	private String guestLast;

	public MessageBean() {
	}

	/**
	 * Copies strings and scalars directly. Each list gets a new ArrayList, so adding or removing
	 * items in the copy leaves the source alone. The elements are shared, so changing an
	 * attachment's state shows in both messages.
	 */
	public MessageBean(MessageBean m) {
		msgId = m.msgId;
		windowId = m.windowId;
		type = m.type;
		customType = m.customType;
		to = m.to;
		from = m.from;
		domain = m.domain;
		body = m.body;
		lang = m.lang;
		contactId = m.contactId;
		createdTs = m.createdTs;
		isSender = m.isSender;
		read = m.read;
		status = m.status;
		// A null list stays null rather than becoming empty.
		memberList = m.memberList == null ? null : new ArrayList<>(m.memberList);
		members = m.members == null ? null : new ArrayList<>(m.members);
		attachments = m.attachments == null ? null : new ArrayList<>(m.attachments);
		participant = m.participant;
		guestFirst = m.guestFirst;
		guestLast = m.guestLast;
	}

	public String getMsgId() { return msgId; }
	public void setMsgId(String msgId) { this.msgId = msgId; }
	public String getWindowId() { return windowId; }
	public void setWindowId(String windowId) { this.windowId = windowId; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getCustomType() { return customType; }
	public void setCustomType(String customType) { this.customType = customType; }
	public String getTo() { return to; }
	public void setTo(String to) { this.to = to; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public String getLang() { return lang; }
	public void setLang(String lang) { this.lang = lang; }
	public String getContactId() { return contactId; }
	public void setContactId(String contactId) { this.contactId = contactId; }
	public long getCreatedTs() { return createdTs; }
	public void setCreatedTs(long createdTs) { this.createdTs = createdTs; }
	public boolean isSender() { return isSender; }
	public void setIsSender(boolean isSender) { this.isSender = isSender; }
	public boolean isRead() { return read; }
	public void setRead(boolean read) { this.read = read; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public List<ChatMember> getMemberList() { return memberList; }
	public void setMemberList(List<ChatMember> memberList) { this.memberList = memberList; }
	public List<JID> getMembers() { return members; }
	public void setMembers(List<JID> members) { this.members = members; }
	public List<AttachmentBean> getAttachments() { return attachments; }
	public void setAttachments(List<AttachmentBean> attachments) { this.attachments = attachments; }
	public String getParticipant() { return participant; }
	public void setParticipant(String participant) { this.participant = participant; }
	public String getGuestFirst() { return guestFirst; }
	public void setGuestFirst(String guestFirst) { this.guestFirst = guestFirst; }
	public String getGuestLast() { return guestLast; }
	public void setGuestLast(String guestLast) { this.guestLast = guestLast; }
}
