/*
 * Abstract transport that gives a pair of byte streams and a close operation; subclasses supply
 * the channel.
 */
package com.prinotra.sdk.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Connection {
	public abstract void close() throws IOException;
	abstract public InputStream getInputStream() throws IOException; 
	abstract public OutputStream getOutputStream() throws IOException;
}
