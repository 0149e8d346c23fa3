/*
 * Mutable holder for one bulk read request: the target id, the start address and the byte count to
 * read.
 */
package com.prinotra.sdk.connection.param;

public class BulkReadParam {
	public int id;
	public int address;
	public int lenthToRead;
	
	public BulkReadParam(int id,int address, int lenthToRead){
		super();
		this.id = id;
		this.address = address;
		this.lenthToRead = lenthToRead;
	}
}
