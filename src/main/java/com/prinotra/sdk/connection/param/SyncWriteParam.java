/*
 * Mutable holder pairing a target id with the bytes to send to it.
 */
package com.prinotra.sdk.connection.param;

public class SyncWriteParam {
	public int id;
	public byte[] data;
	public SyncWriteParam(int id, byte ... data){
		super();
		this.id = id;
		this.data = data;
	}
}
