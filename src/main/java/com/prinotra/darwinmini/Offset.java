/*
 * Builds a 512-byte offset stream: a header holding a name, fixed fields and a checksum, then
 * three 64-byte steps. The third step holds one 16-bit little-endian value per joint, taken from
 * the caller's array. Two helpers convert between an int and a BitSet of its set bits.
 */
package com.prinotra.darwinmini;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.BitSet;

public class Offset {
	static final int MAX_JOINT_NUM = 26;

	/**
	 * offset must hold at least MAX_JOINT_NUM (26) values. Each is stored low byte first, so 300
	 * (0x012C) becomes 0x2C, 0x01 and -5 becomes 0xFB, 0xFF.
	 */
	public static byte[] makeOffsetStram(int[] offset ) throws UnsupportedEncodingException {

		byte[]	offset_data = new byte[512];
		for( int ix=0 ; ix<offset_data.length ; ix++ )
			offset_data[ix] = (byte)0x00;

		// Name, at most 14 bytes
		final String FILE_NAME = "Offset";
		byte[]	byte_string32 = URLDecoder.decode(FILE_NAME, "UTF-8").getBytes();
		int	store_length = 14<byte_string32.length ? 14 : byte_string32.length;
		for( int ix=0 ; ix<store_length ; ix++ )
			offset_data[ix] = byte_string32[ix];

		// #Page
		offset_data[15] = (byte)1;

		// #Step
		offset_data[16] = (byte)10;

		// ObjID : Motion Page
		offset_data[20] = (byte)2;

		offset_data[22] = (byte)32;
		offset_data[24] = (byte)32;
		offset_data[25] = (byte)0;
		offset_data[26] = (byte)0;

		// All Axis On
		for( int ix=0 ; ix<MAX_JOINT_NUM ; ix++ )
			offset_data[32+ix] = (byte)0x55;

		offset_data[63] = (byte)0x55;

		// three 64-byte steps after the header; the third one carries the offsets
		for( int ix=0 ; ix<3 ; ix++ ) {
			if( ix==2 ){
				for( int jx=0 ; jx<MAX_JOINT_NUM ; jx++ ) {
					int us_offset = offset[jx];
					offset_data[64+ix*64+jx*2]   = (byte)( us_offset        & 0x00ff);
					offset_data[64+ix*64+jx*2+1] = (byte)((us_offset>>8) & 0x00ff);
				}
			}
			else{
				for( int jx=0 ; jx<MAX_JOINT_NUM ; jx++ ){
					offset_data[64+ix*64+jx*2]   = (byte)(0x0000        & 0xff);
					offset_data[64+ix*64+jx*2+1] = (byte)((0x0200>>8) & 0xff);
				}
			}
			offset_data[64+ix*64+62] = 0x00;
			offset_data[64+ix*64+63] = 0x00;
		}

		// CheckSum
		byte check_sum = (byte)0;
		// Byte 31 is still 0 while summing. Storing the complement of the wrapped sum there makes
		// all 512 bytes add up to 0xFF modulo 256.
		for( int ix=0 ; ix<offset_data.length ; ix++ )
			check_sum += offset_data[ix];

		offset_data[31] = (byte)((~check_sum) & 255);

		return offset_data;
	}
    /**
     * Sets bit i for each 1 bit of value; the unsigned shift lets negative input finish after 32
     * steps. For example, 6 gives bits {1, 2}.
     */
    public static BitSet convert(int value) {
        BitSet bits = new BitSet();
        int index = 0;
        while (value != 0) {
            if (value % 2 != 0) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }
    
    /**
     * Adds 1 << i for each set bit below bits.length(), which reverses convert(int), so bits {1,
     * 2} give 6.
     */
    public static int convert(BitSet bits) {
        int value = 0;
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1 << i) : 0;
        }
        return value;
    }

}
