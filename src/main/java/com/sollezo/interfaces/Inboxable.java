package com.sollezo.interfaces;

/**
 * Marks an item that the inbox stores and lists (push messages and networking messages).
 */
public interface Inboxable {
}
