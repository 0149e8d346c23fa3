package com.prinotra.sdk.connection;

/**
 * Packet CRC of the servo protocol 2.0: CRC-16 with polynomial 0x8005, not reflected, no final
 * xor. "123456789" gives 0xFEE8.
 */
public class CRC16 {

	/**
	 * Continues crc_accum over the first size bytes of data and returns the 16-bit result.
	 */
	public static int update_crc(int crc_accum, byte[] data, int size) {
		int crc = crc_accum & 0xFFFF;
		for (int i = 0; i < size; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
