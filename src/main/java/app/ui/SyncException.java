/*
 * A checked exception that carries only a message.
 */
package app.ui;

public final class SyncException extends Exception { public SyncException(String message) { super(message); } }
