/*
 * Builds binary instruction packets for devices addressed by a one-byte ID, sends them over the
 * stream pair of a Connection, and parses the status packets that come back. Each packet builder
 * except the two sendRC100Value methods fills the header that PKT describes, writes parameters
 * from index 8, stores parameters plus three as the little-endian length, and appends a CRC16 over
 * every byte before it. Sending follows one order: optionally drain stale input with
 * clearInputStream, write and flush, wait mDelay through sleep, then, for reads or when
 * mNeedStatus is set, collect bytes with readInputStream and match them against the expected
 * header. The timing values mDelay and mTimeOut and the flag mNeedStatus are shared by all these
 * paths. A Connection must be set before anything is sent; without one the sending methods return
 * -1, null or nothing.
 */
package com.prinotra.sdk.connection;

import android.util.Log;

import com.prinotra.sdk.connection.param.BulkReadParam;
import com.prinotra.sdk.connection.param.BulkWriteParam;
import com.prinotra.sdk.connection.param.StatusPacketParam;
import com.prinotra.sdk.connection.param.SyncWriteParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The synchronized methods hold the instance lock across a whole request, wait and reply, so two
 * of them cannot interleave bytes on the link; writeByte, writeWord, writeDWord, write(int, int,
 * int...) and sendRC100Value build their packet unlocked and lock only inside write(byte[]), while
 * clearInputStream and readInputStream() take no lock at all.
 */
public class Dynamixel {

    //-------- Instruction for DXL Protocol
    final int INST_PING = 0x01;
    final int INST_READ = 0x02;
    final int INST_WRITE = 0x03;
    final int INST_REG_WRITE = 0x04;
    final int INST_ACTION = 0x05;
    final int INST_RESET = 0x06;
    /**
     * Instruction value a reply carries at index 7; getCheckErrorCode, read, bulkRead and syncRead
     * accept a packet only when it matches, whereas readStream checks the four header bytes alone.
     */
    final int INST_STATUS = 0x55;
    final int INST_READ_STREAM = 0x72;
    final int INST_WRITE_STREAM = 0x73;
    final int INST_SYNC_READ = 0x82;
    final int INST_SYNC_WRITE = 0x83;
    final int INST_BULK_READ = 0x92;
    final int INST_BULK_WRITE = 0x93;

    final int MAXNUM_TXPARAM = 500;
    final int MAXNUM_RXPARAM = 500;

    //-------- ERROR BIT
    public static final int ERROR_NONE = 0;
    public static final int ERROR_RESULT_FAIL = 1;   //Failed to transmit instruction packet
    public static final int ERROR_INSTRUCTION_ERROR = 2;   //Instruction error
    public static final int ERROR_CRC_ERROR = 3;   //CRC check error
    public static final int ERROR_DATA_RANGE_ERROR = 4;   //Data range error
    public static final int ERROR_DATA_LENGTH_ERROR = 5;   //Data length error
    public static final int ERROR_DATA_LIMIT_ERROR = 6;   //Data limit error

    // ------- ERROR ByTE
    final int ERRBIT_VOLTAGE = 1;    //Supplied voltage is out of the range (operating voltage set in the control table)
    /**
     * These error flags are distinct powers of two, so several can share one error byte and each
     * is tested with a bitwise and; for example 36 & ERRBIT_OVERHEAT is 4 and 36 & ERRBIT_OVERLOAD
     * is 32.
     */
    final int ERRBIT_ANGLE = 2;    //Goal Position is written out of the range (from CW Angle Limit to CCW Angle Limit)
    final int ERRBIT_OVERHEAT = 4;    //Temperature is out of the range (operating temperature set in the control table)
    final int ERRBIT_RANGE = 8;    //Command is out of the range for use
    final int ERRBIT_CHECKSUM = 16;   //Checksum of the instruction packet is incorrect
    final int ERRBIT_OVERLOAD = 32;   //The current load cannot be controlled by the set Torque
    final int ERRBIT_INSTRUCTION = 64;   //Undefined instruction is issued


    /**
     * Source of the input and output streams; it is public and replaceable at any time, and the
     * sending methods return early when it or its output stream is null.
     */
    public Connection mConnection;

    /**
     * Size of a status packet with no data: four header bytes, ID, two length bytes, instruction,
     * error byte and two CRC bytes; a reply carrying n data bytes is n + 11 long.
     */
    final int DEFAULT_STATUS_PACKET_LENTH = 11;

    /**
     * Upper bound in milliseconds on the draining loop in clearInputStream and the collecting loop
     * in readInputStream; it is checked only between rounds, so one round of reads can run past
     * it.
     */
    int mTimeOut = 1000;
    /**
     * Milliseconds to wait after each send and between read rounds; sleep cuts the wait short as
     * soon as input is available.
     */
    int mDelay = 500;
    /**
     * When true, write(byte[]) and writeStream drain stale input before sending and then parse the
     * reply's error byte; the read methods parse replies regardless of it.
     */
    boolean mNeedStatus = false;

    public Dynamixel() {
    }

    /**
     * Replaces the link for all later calls; with null the sending methods return early, but
     * clearInputStream and readInputStream() would throw NullPointerException.
     */
    public void setConnection(Connection connection) {
        mConnection = connection;
    }

    /**
     * Raises mTimeOut to the new delay when the delay is larger, so a wait still fits inside the
     * timeout; it never lowers mTimeOut, e.g. setDelay(1500) then setDelay(100) leaves the timeout
     * at 1500.
     */
    public void setDelay(int mDelay) {
        this.mDelay = mDelay;

        if(this.mDelay > mTimeOut)
            this.mTimeOut = this.mDelay;
    }

    public int getDelay() {
        return mDelay;
    }

    /**
     * Turns reply checking on or off for write(byte[]) and writeStream only; with it off, those
     * return -1 even after a successful send.
     */
    public void errorCheck(boolean onOff) {
        mNeedStatus = onOff;
    }

    /**
     * Low eight bits as a byte; getLowByte(0x1234) is 0x34 and getHighByte(0x1234) is 0x12, the
     * little-endian order every multi-byte field in these packets uses.
     */
    public static byte getLowByte(int w) {
        return (byte) (0xFF & w);
    }

    public static byte getHighByte(int w) {
        return (byte) ((w >> 8) & 0xFF);
    }

    /**
     * The word helpers mask after shifting, so a negative input still gives 0 to 0xFFFF; for
     * 0x12345678 getLowWord gives 0x5678 and getHighWord 0x1234.
     */
    public static int getLowWord(int w) {
        return (0xFFFF & w);
    }

    public static int getHighWord(int w) {
        return ((w >> 16) & 0xFFFF);
    }

    /**
     * Both bytes are masked with 0xFF before combining because Java bytes are signed;
     * makeWord((byte) 0xF0, (byte) 0x01) is 0x01F0 = 496, while an unmasked 0xF0 would sign-extend
     * to -16 and set every high bit.
     */
    public static int makeWord(byte l, byte h) {
        return (l & 0xFF | ((h & 0xFF) << 8));
    }


    /**
     * Sends a write of one byte to a register address; the 13-byte packet holds a two-byte address
     * and the low eight bits of data, and the result comes from write(byte[]).
     */
    public int writeByte(int id, int address, int data) throws IOException {
        byte[] buf = new byte[PKT.PARAMETER.idx + 3 + 2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id;
        buf[PKT.LENGTH_L.idx] = (byte) (3 + 3);
        buf[PKT.LENGTH_H.idx] = (byte) 0x00;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_WRITE;

        buf[PKT.PARAMETER.idx] = getLowByte(address);
        buf[PKT.PARAMETER.idx + 1] = getHighByte(address);
        buf[PKT.PARAMETER.idx + 2] = (byte) data;


        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        // With length 6 the CRC covers 6 + 6 + 1 - 2 = 11 bytes, indexes 0 to 10, so the two CRC
        // bytes land exactly at indexes 11 and 12, the last two slots of the array.
        buf[PKT.PARAMETER.idx + 3] = getLowByte(crc);      // CRC_L
        buf[PKT.PARAMETER.idx + 4] = getHighByte(crc);    // CRC_H

        return write(buf);
    }

    /**
     * Same as writeByte but with a two-byte value in little-endian order, giving length 7 and a
     * 14-byte packet; bits of data above 16 are dropped.
     */
    public int writeWord(int id, int address, int data) throws IOException {
        byte[] buf = new byte[PKT.PARAMETER.idx + 4 + 2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id;
        buf[PKT.LENGTH_L.idx] = (byte) (4 + 3);
        buf[PKT.LENGTH_H.idx] = (byte) 0x00;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_WRITE;

        buf[PKT.PARAMETER.idx] = getLowByte(address);
        buf[PKT.PARAMETER.idx + 1] = getHighByte(address);
        buf[PKT.PARAMETER.idx + 2] = getLowByte(data);
        buf[PKT.PARAMETER.idx + 3] = getHighByte(data);

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + 4] = getLowByte(crc);      // CRC_L
        buf[PKT.PARAMETER.idx + 5] = getHighByte(crc);    // CRC_H

        return write(buf);
    }

    /**
     * Sends a four-byte value split into its two words, low word first, so 0x12345678 goes out as
     * 78 56 34 12; the length is 9 and the packet 16 bytes.
     */
    public int writeDWord(int id, int address, int data) throws IOException {
        byte[] buf = new byte[PKT.PARAMETER.idx + 6 + 2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id;
        buf[PKT.LENGTH_L.idx] = (byte) (6 + 3);
        buf[PKT.LENGTH_H.idx] = (byte) 0x00;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_WRITE;

        buf[PKT.PARAMETER.idx] = getLowByte(address);
        buf[PKT.PARAMETER.idx + 1] = getHighByte(address);
        buf[PKT.PARAMETER.idx + 2] = getLowByte(getLowWord(data));
        buf[PKT.PARAMETER.idx + 3] = getHighByte(getLowWord(data));
        buf[PKT.PARAMETER.idx + 4] = getLowByte(getHighWord(data));
        buf[PKT.PARAMETER.idx + 5] = getHighByte(getHighWord(data));

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + 6] = getLowByte(crc);      // CRC_L
        buf[PKT.PARAMETER.idx + 7] = getHighByte(crc);    // CRC_H

        return write(buf);
    }



    /**
     * Writes consecutive 16-bit values starting at address, each int contributing two bytes in
     * little-endian order; with no values only the address is sent.
     */
    public int write(int id, int address, int... data) throws IOException {
        int buf_index = 0;

        byte[] buf = new byte[PKT.PARAMETER.idx + data.length * 2 + 2 + 2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_WRITE;

        buf[PKT.PARAMETER.idx + buf_index++] = getLowByte(address);
        buf[PKT.PARAMETER.idx + buf_index++] = getHighByte(address);

        for (int tmp_data : data) {
            buf[PKT.PARAMETER.idx + buf_index++] = getLowByte(tmp_data);
            buf[PKT.PARAMETER.idx + buf_index++] = getHighByte(tmp_data);
        }

        // Length counts the parameters plus instruction and CRC: for one value buf_index is 4
        // here, so length is 7 and the CRC covers 7 + 7 - 2 = 12 bytes, leaving indexes 12 and 13
        // of the 14-byte array for it.
        buf[PKT.LENGTH_L.idx] = getLowByte(buf_index + 3);
        buf[PKT.LENGTH_H.idx] = getHighByte(buf_index + 3);


        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + buf_index++] = getLowByte(crc);      // CRC_L
        buf[PKT.PARAMETER.idx + buf_index++] = getHighByte(crc);    // CRC_H

        return write(buf);
    }

    /**
     * Shared send path for writeByte, writeWord, writeDWord, write(int, int, int...) and both
     * sendRC100Value methods; returns -1 when there is no link or reply checking is off, otherwise
     * the status error byte, or -1 if the reply does not match.
     */
    public synchronized int write(byte[] buf) throws IOException {
        int errorCode = -1;

        if (mConnection == null || mConnection.getOutputStream() == null)
            return errorCode;

        // Stale bytes are discarded first so the reply parsed afterwards starts at a real packet
        // header rather than at leftovers of an earlier exchange.
        if (mNeedStatus)
            clearInputStream();

        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();

        // Waits up to mDelay but returns as soon as any reply byte arrives, which matters because
        // readInputStream gives up at once if nothing is available yet.
        sleep(mDelay);

        if (mNeedStatus) {
            errorCode = getCheckErrorCode(buf);
        }

        return errorCode;
    }


    /**
     * Reads one status reply and returns its error byte when the header, ID and instruction match
     * the sent packet; a missing, short or foreign reply yields -1.
     */
    private int getCheckErrorCode(byte[] buf) throws IOException {
        int errorCode = -1;

        int[] readBuf = readInputStream(DEFAULT_STATUS_PACKET_LENTH);

        if (readBuf != null) {
            try {
                // The ID is compared after casting to byte because buf is a signed byte array
                // while readBuf holds 0 to 255; an ID of 200 is -56 in buf and becomes -56 on this
                // side too.
                if (readBuf[PKT.HEADER0.idx] == 0xFF &&
                        readBuf[PKT.HEADER1.idx] == 0xFF &&
                        readBuf[PKT.HEADER2.idx] == 0xFD &&
                        readBuf[PKT.RESERVED.idx] == 0x00 &&
                        (byte) readBuf[PKT.ID.idx] == buf[PKT.ID.idx] &&
                        readBuf[PKT.INSTRUCTION.idx] == INST_STATUS) {

                    // Index 8 of a status packet is its error byte, so 0 here means the device
                    // reported no error.
                    errorCode = readBuf[PKT.PARAMETER.idx];
                }

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }

        return errorCode;

    }


    /**
     * Sends a six-byte frame outside the header format: a fixed two-byte lead, then the low and
     * high bytes of data each followed by its bitwise complement; for data 0x0001 the bytes after
     * the lead are 01 FE 00 FF. The result of write is discarded.
     */
    public void sendRC100Value(int data) throws IOException {
        byte[] buf = new byte[6];

        buf[0] = (byte) 0xFF;
        buf[1] = (byte) 0x55;
        buf[2] = (byte) (data & 0xFF);
        buf[3] = (byte) ~buf[2];
        buf[4] = (byte) (data >> 8);
        buf[5] = (byte) ~buf[4];

        write(buf);
    }

    /**
     * Sends only the low eight bits of the char as a single raw byte, through the same delay and
     * optional reply check in write(byte[]).
     */
    public void sendRC100Value(char data) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = (byte)data;

        write(buf);
    }

    /**
     * Returns the byte read, 0 to 255, or -1 when read returns null or an empty array; the broad
     * catch turns those failures into the -1 default.
     */
    public int readByte(int id, int address) throws IOException {
         int[] data = read(id, address, 1);
        int result = -1;

        try {
            result = data[0];
        } catch (Exception e) {

        }

        return result;
    }

    public int readWord(int id, int address) throws IOException {
         int[] data = read(id, address, 2);
        int result = -1;

        try {
            // Combines two reply bytes low first; since each is 0 to 255 the result is 0 to 65535
            // and -1 stays distinct, e.g. 0x34 and 0x12 give 0x1234.
            result = data[0] | data[1] << 8;
        } catch (Exception e) {

        }

        return result;
    }

    public long readDword(int id, int address) throws IOException {
        int[] data = read(id, address, 4);
        long result = -1;

        try {
            // The top byte is widened to long before shifting so a value of 0x80 or more does not
            // make the result negative; bytes FF FF FF FF give 4294967295 rather than -1.
            result = data[0] | data[1] << 8 | data[2] << 16 | (long) data[3] << 24;
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Sends a read request and returns the reply's data bytes as ints 0 to 255, or null when there
     * is no link, no reply, a mismatched header, ID or instruction, or a nonzero error byte.
     */
    public synchronized int[] read(int id, int address, int lenthToRead) throws IOException {
        int[] data = null;
        // A reply with lenthToRead data bytes is that many plus the 11 fixed status bytes, so
        // readInputStream can stop as soon as it has them.
        int readInputStreamLenth = lenthToRead + DEFAULT_STATUS_PACKET_LENTH;

        if (mConnection == null || mConnection.getOutputStream() == null)
            return data;

        byte[] buf = new byte[PKT.PARAMETER.idx + 4 + 2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id;
        buf[PKT.LENGTH_L.idx] = (byte) (4 + 3);
        buf[PKT.LENGTH_H.idx] = (byte) 0x00;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_READ;

        buf[PKT.PARAMETER.idx] = getLowByte(address);
        buf[PKT.PARAMETER.idx + 1] = getHighByte(address);
        buf[PKT.PARAMETER.idx + 2] = getLowByte(lenthToRead);
        buf[PKT.PARAMETER.idx + 3] = getHighByte(lenthToRead);


        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + 4] = getLowByte(crc);      // CRC_L
        buf[PKT.PARAMETER.idx + 5] = getHighByte(crc);    // CRC_H

        // The input is always drained here, independent of mNeedStatus, because the reply to this
        // request is parsed from the start of the buffer.
        clearInputStream();

        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();

        sleep(mDelay);

        int[] readBuf = readInputStream(readInputStreamLenth);


        try {
            if (readBuf != null) {
                if (readBuf[PKT.HEADER0.idx] == 0xFF &&
                        readBuf[PKT.HEADER1.idx] == 0xFF &&
                        readBuf[PKT.HEADER2.idx] == 0xFD &&
                        readBuf[PKT.RESERVED.idx] == 0x00 &&
                        readBuf[PKT.ID.idx] == id &&
                        readBuf[PKT.INSTRUCTION.idx] == INST_STATUS &&
                        readBuf[PKT.PARAMETER.idx] == 0x00) {

                    // The length field covers instruction, error byte, data and two CRC bytes, so
                    // subtracting 4 leaves the data count; reading 2 bytes gives length 6 and 2
                    // data bytes copied from index 9.
                    int readLenth = makeWord((byte) readBuf[PKT.LENGTH_L.idx], (byte) readBuf[PKT.LENGTH_H.idx]) - 4;

                    data = new int[readLenth];

                    for (int i = 0; i < readLenth; i++) {
                        data[i] = readBuf[PKT.PARAMETER.idx + 1 + i];
                    }

                }
            }


        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


        return data;

    }

    /**
     * Sends one broadcast packet that writes a different block to each device; each parameter
     * contributes ID, two-byte address, two-byte length and its data, and no reply is read.
     */
    public synchronized void bulkWrite(BulkWriteParam... param) throws IOException {
        if (mConnection == null || mConnection.getOutputStream() == null)
            return;

        int paramCount = 0;
        // Each device needs 5 fixed bytes plus its data, so two devices with 2 bytes each give 14
        // parameter bytes and a length field of 17.
        for(BulkWriteParam tmp_param : param){ // 반복전송을 하여 필요한 매개변수 개수를 Count한다.
            paramCount += 5;
            paramCount += tmp_param.data.length;
        }

        int packetBufIndex=0;
        byte[] buf = new byte[PKT.PARAMETER.idx+2+paramCount];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        // 0xFE is the broadcast ID, so the packet is addressed to no single device and each block
        // carries its own ID instead.
        buf[PKT.ID.idx] = (byte) 0xFE;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_BULK_WRITE;

        for (BulkWriteParam tmp_param : param) {
            buf[PKT.PARAMETER.idx + packetBufIndex++] = (byte) tmp_param.id; //ID
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(tmp_param.address); //Address
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(tmp_param.address); //Address
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(tmp_param.data.length); //Length
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(tmp_param.data.length); //Length
            for (int item : tmp_param.data) { //Data
                // Each int item is cast to one byte, so values above 255 lose their upper bits.
                buf[PKT.PARAMETER.idx + packetBufIndex++] = (byte) item;
            }
        }

        buf[PKT.LENGTH_L.idx] = getLowByte(3 + packetBufIndex);
        buf[PKT.LENGTH_H.idx] = getHighByte(3 + packetBufIndex);

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(crc);
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(crc);

        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();

        sleep(mDelay);
    }

    /**
     * Asks several devices for different address ranges in one broadcast packet, then splits the
     * replies; returns those that matched, in arrival order, or null when none did or there is no
     * link.
     */
    public synchronized StatusPacketParam[] bulkRead(BulkReadParam... param) throws IOException {
        StatusPacketParam[] result = null;

        if (mConnection == null || mConnection.getOutputStream() == null)
            return result;

        int readCnt = 0;
        ArrayList<StatusPacketParam> resultList = null;
        StatusPacketParam[] resultTmp;

        int paramCount = param.length * 5;

        int packetBufIndex=0;
        byte[] buf = new byte[PKT.PARAMETER.idx+2+paramCount];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) 0xFE;
        buf[PKT.INSTRUCTION.idx] = (byte) INST_BULK_READ;

        for (BulkReadParam tmp_param : param) {
            buf[PKT.PARAMETER.idx + packetBufIndex++] = (byte) tmp_param.id; //ID
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(tmp_param.address); //Address
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(tmp_param.address); //Address
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(tmp_param.lenthToRead); //Length
            buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(tmp_param.lenthToRead); //Length

            // Expected reply bytes are summed over the devices, each contributing its data length
            // plus 11, so reading 2 bytes from three devices waits for 39 bytes.
            readCnt += tmp_param.lenthToRead + DEFAULT_STATUS_PACKET_LENTH;
        }

        buf[PKT.LENGTH_L.idx] = getLowByte(3 + packetBufIndex);
        buf[PKT.LENGTH_H.idx] = getHighByte(3 + packetBufIndex);

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(crc);
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(crc);

        clearInputStream();
        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();
        sleep(mDelay);


        int[] data = readInputStream(readCnt);

        if (data == null)
            return result;

        // Replies are found by testing every offset for a header with status instruction and zero
        // error byte; a reply with a nonzero error byte is not matched and the scan steps past it
        // byte by byte. Reads beyond the buffer end throw IndexOutOfBoundsException, which is
        // caught so the scan continues to the end.
        for (int i = 0; i < data.length; i++) {
            try {
                if (data[PKT.HEADER0.idx + i] == 0xFF &&
                        data[PKT.HEADER1.idx + i] == 0xFF &&
                        data[PKT.HEADER2.idx + i] == 0xFD &&
                        data[PKT.RESERVED.idx + i] == 0x00 &&
                        data[PKT.INSTRUCTION.idx + i] == INST_STATUS &&
                        data[PKT.PARAMETER.idx + i] == 0x00) {

                    if (resultList == null) {
                        resultList = new ArrayList<StatusPacketParam>();
                    }

                    // Data count is the length field minus instruction, error and CRC bytes, as in
                    // read; a 2-byte reply gives 2, and the skip below then moves i 13 bytes in
                    // total.
                    int length = makeWord((byte) data[PKT.LENGTH_L.idx + i], (byte) data[PKT.LENGTH_H.idx + i]) - 4;
                    int[] readBuffer = new int[length];

                    for (int j = 0; j < length; j++) {
                        readBuffer[j] = data[PKT.PARAMETER.idx + 1 + i + j];
                    }

                    // The ID is taken from the reply itself, since replies are not checked against
                    // the requested IDs.
                    resultList.add(new StatusPacketParam(data[PKT.ID.idx + i], readBuffer));

                    // skip to the last byte of this status packet; the loop increment moves past it
                    i += DEFAULT_STATUS_PACKET_LENTH + length - 1;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // An array is built only when at least one reply matched, so callers get null rather than
        // an empty array.
        if (resultList != null) {
            resultTmp = new StatusPacketParam[resultList.size()];

            for (int i = 0; i < resultTmp.length; i++)
                resultTmp[i] = resultList.get(i);

            result = resultTmp;
        }

        return result;
    }


    /**
     * Broadcasts one packet writing the same address range on several devices; only the first
     * parameter's data length is sent, so every parameter must carry that many bytes, and at least
     * one parameter is required since param[0] is read.
     */
    public synchronized void syncWrite(int address, SyncWriteParam... param) throws IOException {
        int paramCount = 0;

        if (mConnection == null || mConnection.getOutputStream() == null)
            return;

        for(SyncWriteParam tmp_param : param){ // 반복전송을 하여 필요한 매개변수 개수를 Count한다.
            paramCount += 1;
            paramCount += tmp_param.data.length;
        }
        // The four shared bytes hold the address and the data length; for two devices with 2 bytes
        // each this totals 3 + 3 + 4 = 10 and a length field of 13.
        paramCount += 4; // ADDRESS, DATA_LENGTH

        int packetBufIndex=0;

        byte[] buf = new byte[PKT.PARAMETER.idx+paramCount+2];
        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) 0xFE;  //Broadcast ID
        buf[PKT.INSTRUCTION.idx] = (byte) INST_SYNC_WRITE;

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(address); //목표 어드레스 첫번째
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(address); //목표 어드레스 두번째
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(param[0].data.length);  //DATA 사이즈 첫번째 Byte
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(param[0].data.length);  //DATA 사이즈 두번째 Byte

        for (SyncWriteParam tmp_param : param) {
            buf[PKT.PARAMETER.idx + packetBufIndex++] = (byte) tmp_param.id; //ID
            for (int item : tmp_param.data) {
                buf[PKT.PARAMETER.idx + packetBufIndex++] = (byte) item; //Data.
            }
        }

        buf[PKT.LENGTH_L.idx] = getLowByte(3 + packetBufIndex);
        buf[PKT.LENGTH_H.idx] = getHighByte(3 + packetBufIndex);

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(crc);
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(crc);

        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();
        sleep(mDelay); // wait until send parameter

    }

    /**
     * Broadcasts one read of the same address range from every listed device and parses their
     * replies as bulkRead does, returning matched replies in arrival order or null.
     */
    public synchronized StatusPacketParam[] syncRead(int address, int lenthToRead, int... idList) throws IOException {
        StatusPacketParam[] result = null;

        ArrayList<StatusPacketParam> resultList = null;

        if (mConnection == null || mConnection.getOutputStream() == null)
            return result;

        int packetBufIndex=0;
        // Parameters are the address, the data length and one byte per ID, followed by two CRC
        // bytes.
        byte[] buf = new byte[PKT.PARAMETER.idx + 4 + idList.length + 2];



        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) 0xFE;  //Broadcast ID
        buf[PKT.INSTRUCTION.idx] = (byte) INST_SYNC_READ;

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(address);         //목표 어드레스 첫번째
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(address);        //목표 어드레스 두번째
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(lenthToRead);    //Read Data byte Length 첫번째 Byte
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(lenthToRead);    //Read Data byte Length 두번째 Byte
        for (int item : idList) {
            buf[PKT.PARAMETER.idx + packetBufIndex++] = (byte) item; //ID
        }


        buf[PKT.LENGTH_L.idx] = getLowByte(3 + packetBufIndex);
        buf[PKT.LENGTH_H.idx] = getHighByte(3 + packetBufIndex);

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(crc);
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(crc);

        clearInputStream();
        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();
        sleep(mDelay); // wait until send parameter

        // Each device replies with lenthToRead + 11 bytes, so three devices reading 4 bytes give
        // 45 expected bytes.
        int readInputStreamLenth = (lenthToRead + DEFAULT_STATUS_PACKET_LENTH) * idList.length;

        int[] readBuf = readInputStream(readInputStreamLenth);

        if (readBuf == null)
            return result;


        // Same scan as bulkRead: a matched packet is copied and i jumps past it, other offsets are
        // tried one at a time, and overruns at the end are caught.
        for (int i = 0; i < readBuf.length; i++) {
            try {
                if (readBuf[PKT.HEADER0.idx + i] == 0xFF &&
                        readBuf[PKT.HEADER1.idx + i] == 0xFF &&
                        readBuf[PKT.HEADER2.idx + i] == 0xFD &&
                        readBuf[PKT.RESERVED.idx + i] == 0x00 &&
                        readBuf[PKT.INSTRUCTION.idx + i] == INST_STATUS &&
                        readBuf[PKT.PARAMETER.idx + i] == 0x00) {

                    if (resultList == null) {
                        resultList = new ArrayList<StatusPacketParam>();
                    }

                    int length = makeWord((byte) readBuf[PKT.LENGTH_L.idx + i], (byte) readBuf[PKT.LENGTH_H.idx + i]) - 4;
                    int[] buffer = new int[length];

                    for (int j = 0; j < length; j++) {
                        buffer[j] = readBuf[PKT.PARAMETER.idx + 1 + i + j];
                    }

                    resultList.add(new StatusPacketParam(readBuf[PKT.ID.idx + i], buffer));

                    // skip to the last byte of this status packet; the loop increment moves past it
                    i += DEFAULT_STATUS_PACKET_LENTH + length - 1;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        if (resultList != null) {
            StatusPacketParam[] resultTmp = new StatusPacketParam[resultList.size()];

            for (int i = 0; i < resultTmp.length; i++)
                resultTmp[i] = resultList.get(i);

            result = resultTmp;
        }

        return result;
    }


    /**
     * Writes a raw byte block to one device at a four-byte address; returns -1 when there is no
     * link, the address is not exactly 4 bytes, or reply checking is off, otherwise the reply's
     * error byte. packet must not be null, as its length sizes the buffer.
     */
    public synchronized int writeStream(int id, byte[] address4byte, byte[] packet) throws IOException {

        if (mConnection == null || mConnection.getOutputStream() == null)
            return -1;

        int result = -1;

        if (address4byte == null || address4byte.length != 4)
            return result;

        int packetBufIndex=0;
        byte[] buf = new byte[PKT.PARAMETER.idx+4+packet.length+2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id; //ID
        buf[PKT.INSTRUCTION.idx] = (byte) INST_WRITE_STREAM;

        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[0];
        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[1];
        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[2];
        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[3]; //Address. 4 BYTE

        for (byte tmp_packet : packet) {
            buf[PKT.PARAMETER.idx+packetBufIndex++] = tmp_packet;
        }

        /*CRC */
        buf[PKT.LENGTH_L.idx] = getLowByte(3 + packetBufIndex);
        // Length is the 4 address bytes plus the block plus 3, so a 10-byte block gives length 17.
        buf[PKT.LENGTH_H.idx] = getHighByte(3 + packetBufIndex);

        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(crc);
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(crc);

        if (mNeedStatus)
            clearInputStream();

        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();

        sleep(mDelay);

        // A second wait of up to mDelay follows the reply check before the method returns.
        if (mNeedStatus) {
            result = getCheckErrorCode(buf);
            sleep(mDelay);
        }

        return result;
    }

    /**
     * Requests lenthToRead bytes from a four-byte address and returns the whole reply as raw
     * bytes, header, ID, length, instruction, error byte and CRC included, or null on no link, no
     * reply or a bad header. address4byte needs at least four elements, since it is indexed
     * without a length check.
     */
    public synchronized byte[] readStream(int id, byte[] address4byte, int lenthToRead) throws IOException {
        if (mConnection == null || mConnection.getOutputStream() == null)
            return null;

        byte[] result = null;
        int readInputStreamLenth = lenthToRead + DEFAULT_STATUS_PACKET_LENTH;

        int packetBufIndex=0;
        // Parameters are the 4 address bytes and a two-byte length, giving a length field of 9 and
        // a 16-byte packet.
        byte[] buf = new byte[PKT.PARAMETER.idx+4+2+2];

        buf[PKT.HEADER0.idx] = (byte) 0xFF;
        buf[PKT.HEADER1.idx] = (byte) 0xFF;
        buf[PKT.HEADER2.idx] = (byte) 0xFD;
        buf[PKT.RESERVED.idx] = (byte) 0x00;
        buf[PKT.ID.idx] = (byte) id; //ID
        buf[PKT.INSTRUCTION.idx] = (byte) INST_READ_STREAM;

        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[0];
        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[1];
        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[2];
        buf[PKT.PARAMETER.idx+packetBufIndex++] = address4byte[3]; //Address. 4 BYTE

        buf[PKT.PARAMETER.idx+packetBufIndex++] = getLowByte(lenthToRead);
        buf[PKT.PARAMETER.idx+packetBufIndex++] = getHighByte(lenthToRead);


        buf[PKT.LENGTH_L.idx] = getLowByte(3 + packetBufIndex);
        buf[PKT.LENGTH_H.idx] = getHighByte(3 + packetBufIndex);

        /* CRC over everything before the CRC bytes */
        int crc = CRC16.update_crc(0, buf, makeWord(buf[PKT.LENGTH_L.idx], buf[PKT.LENGTH_H.idx]) + PKT.LENGTH_H.idx + 1 - 2);

        buf[PKT.PARAMETER.idx + packetBufIndex++] = getLowByte(crc);
        buf[PKT.PARAMETER.idx + packetBufIndex++] = getHighByte(crc);

        clearInputStream();

        mConnection.getOutputStream().write(buf);
        mConnection.getOutputStream().flush();

        sleep(mDelay);

        int[] readBuf = readInputStream(readInputStreamLenth);

        try {
            if (readBuf != null) {
                // Only the four header bytes are checked; unlike read, ID, instruction and error
                // byte are left to the caller.
                if (readBuf[PKT.HEADER0.idx] == 0xFF &&
                        readBuf[PKT.HEADER1.idx] == 0xFF &&
                        readBuf[PKT.HEADER2.idx] == 0xFD &&
                        readBuf[PKT.RESERVED.idx] == 0x00) {

                    // The copy has the size of whatever was read, which can exceed one reply if
                    // more bytes were available.
                    result = new byte[readBuf.length];

                    for (int i = 0; i < readBuf.length; i++) {
                        result[i] = (byte) readBuf[i];
                    }

                }
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Discards pending input by reading everything available, then polling again after up to 200
     * ms, and stops once a poll finds nothing or mTimeOut has passed since starting.
     */
    public void clearInputStream() throws IOException {
        int count = mConnection.getInputStream().available();

        long start = System.currentTimeMillis();

        while (count > 0 && (System.currentTimeMillis() - start) <= mTimeOut) {

            int[] buf = new int[count];

            for (int i = 0; i < count; i++) {

                buf[i] = mConnection.getInputStream().read();
            }

            // sleep returns early if new bytes arrive, so this pause lets trailing bytes of a
            // reply land before the next check.
            sleep(200);
            count = mConnection.getInputStream().available();
        }
    }

    /**
     * With a target of 0 the private overload never stops on size; it collects until the input
     * goes quiet or mTimeOut passes, and returns null if nothing was available at the first check.
     */
    public int[] readInputStream() throws IOException {
        return readInputStream(0);
    }

    /**
     * Collects bytes as returned by InputStream.read in rounds: read everything available, stop if
     * enough, wait, recheck. Returns null when nothing was read, including input that is still
     * empty on entry, so callers wait with sleep first.
     */
    private int[] readInputStream(int lenthToRead) throws IOException {
        int[] result = null;

        ArrayList<Integer> readList = new ArrayList<Integer>();
        int inputStreamCount = mConnection.getInputStream().available();
        int inputStreamBuffer = -1;
        long start = System.currentTimeMillis();

        while (inputStreamCount > 0 && (System.currentTimeMillis() - start) <= mTimeOut) {

            for (int i = 0; i < inputStreamCount; i++) {
                inputStreamBuffer = mConnection.getInputStream().read();
                readList.add(inputStreamBuffer);
            }



            // Stops once at least lenthToRead bytes are collected; a round may overshoot because
            // it reads the whole available count, e.g. 11 wanted and 15 available yields 15.
            if (lenthToRead > 0 && lenthToRead <= readList.size())
                break;

            // If the stream stays quiet for the whole mDelay wait, available() returns 0 and the
            // loop ends with what it has.
            sleep(mDelay);

            inputStreamCount = mConnection.getInputStream().available();
        }

        if(readList.size() > 0) {
            result = new int[readList.size()];

            for(int i = 0; i < readList.size(); i++) {
                result[i] = readList.get(i);
            }
        }

        return result;
    }

    /**
     * Busy-waits, spinning without yielding, until delay milliseconds pass or the input stream has
     * bytes; a delay of 0 or less returns at once.
     */
    private void sleep(int delay) throws IOException {
        long startTime = System.currentTimeMillis();

        while (true) {
            if (System.currentTimeMillis() - startTime >= delay) {
                break;
            }

            if (mConnection.getInputStream().available() > 0)
                break;
        }
    }

    /**
     * Logs a packet twice, once as uppercase two-digit hex and once as unsigned decimal values,
     * masking each byte with 0xFF so 0xFD shows as FD and 253.
     */
    private void log(byte[] buf) {
        String msg = "";

        for (int tmp : buf)
            msg += (String.format("%02x", tmp & 0xFF).toUpperCase() + " ");
        Log.i("ROBOTIS", "" + msg);

        int[] buf_int = new int[buf.length];

        for (int i = 0; i < buf.length; i++) {
            buf_int[i] = buf[i] & 0xFF;
        }

        Log.i("ROBOTIS", "" + Arrays.toString(buf_int));
    }

    private void log(int[] buf) {
        Log.i("ROBOTIS", "" + Arrays.toString(buf));
    }

    /**
     * Fixed byte offsets of the header shared by requests and status replies; PARAMETER marks
     * where parameters start, and in a reply that position holds the error byte with data
     * following at 9.
     */
    enum PKT {

        HEADER0(0), HEADER1(1), HEADER2(2), RESERVED(3), ID(4), LENGTH_L(5), LENGTH_H(6), INSTRUCTION(7), PARAMETER(8);

        public int idx;

        private PKT(int idx) {
            this.idx = idx;
        }
    }

}
