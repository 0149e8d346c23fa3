/*
 * Keeps a status reply's id and data, decoding one-, two- or four-byte data as a little-endian
 * number.
 */
package com.prinotra.sdk.connection.param;

public class StatusPacketParam {
	public int id =-1;
	public int[] data = null;	
	public long value = -1;
	public StatusPacketParam(int id,int[] data){
		super();
		this.id = id;
		this.data = data;
		if(data != null){
			// Other lengths, and null data, leave value at -1; for example {0x34, 0x12} gives
			// 0x1234.
			switch(data.length){	
			case 1:
				value = data[0];
				break;
			case 2:
				value = data[0] | (data[1]<<8);
				break;
			case 4:
				// The long cast keeps the top byte from making the result negative.
				value = data[0] | (data[1]<<8)| (data[2]<<16)| ((long) data[3]<<24);
				break;
			}
		}
	}
	public byte[] getByteData(){
		byte[] returnValue = null;
		if(data != null){
			returnValue = new byte[data.length];
			for(int index = 0; index<data.length;index++){
				returnValue[index] = (byte) data[index];
			}
			return returnValue;
		}
		return returnValue;
	}
	
}
