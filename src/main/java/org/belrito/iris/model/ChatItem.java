package org.belrito.iris.model;

import java.io.Serializable;

/** Marker for an item shown in a conversation list (messages are the only kind). */
public interface ChatItem extends Serializable {
}
