/*
 * Reads and writes the 4-byte blocks of an NfcV tag and decodes fields from them: a 16-bit type
 * code mapped to a name, a 16-bit address, a 32-bit counter, a mode byte, a 32-byte label and a
 * 16-byte serial string. Fields can be read two ways. The per-field readers send one read each.
 * The *New decoders index the buffer from ReadAllMemory, where byte n*4+k is block n, byte k. Each
 * method that transceives opens and closes its own connection. Most paths turn I/O failures into
 * marker answers such as {0x3F} or a 0xFF byte rather than exceptions.
 */
package com.example.sgm.artengine;

import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.IOException;

public class NfcVHelper {

    /**
     * Block numbers on the tag, each block holding 4 bytes. The *New decoders find a block at byte
     * block * 4 of the ReadAllMemory buffer, so block 2 starts at byte 8 and block 11 at byte 44.
     * The product name and the label share block 2, and the operation mode and the address share
     * block 0; the offsets below tell them apart.
     */
    public static final byte PRODUCT_NAME_BLOCK = 2;
    public static final byte DMX_ADDRESS_BLOCK = 0;
    public static final byte LABEL_BLOCK = 2;
    public static final byte OPERATION_MODE_BLOCK = 0;
    public static final byte SERIAL_NUMBER_BLOCK = 15;
    public static final byte RUNNING_HOURS_BLOCK = 11;

    /**
     * Byte offsets inside a field's block. The single-block readers add 1 to skip the status byte
     * at the start of the chip's answer. The *New decoders add block * 4 instead, so the address
     * is bytes 1-2 of block 0.
     */
    public static final int SERIAL_NUMBER_OFFSET = 0;
    public static final int RUNNING_HOURS_OFFSET = 0;
    public static final int  OPERATION_MODE_OFFSET = 3;
    public static final int LABEL_OFFSET = 2;
    public static final int PRODUCT_NAME_OFFSET = 0;
    public static final int DMX_ADDRESS_OFFSET = 1;


    /**
     * Blocks 0-18 cover every field that the *New calls decode, up to the serial number in blocks
     * 15-18: a 77-byte result, 76 data bytes plus one trailing status byte.
     */
    public static final int BLOCKS_TO_READ = 19;

    /**
     * Every member is static, so an instance holds no state.
     */
    public NfcVHelper()
    {

    }

    /**
     * Writes each byte as two lowercase hex digits and a space, so {0x0A, -1} becomes "0a ff "
     * with a trailing space. Negative bytes get 256 added to print their unsigned value, and
     * values 0-15 get a leading zero.
     */
    public static String ConvertHexByteArrayToString(byte[] byteArrayToConvert) {
        String ConvertedByte = "";

        for (int i = 0; i < byteArrayToConvert.length; i++) {
            if (byteArrayToConvert[i] < 0) {
                ConvertedByte += Integer.toString(byteArrayToConvert[i] + 256, 16) + " ";
            } else {
                if (byteArrayToConvert[i] <= 0xF) {
                    ConvertedByte += "0" + Integer.toString(byteArrayToConvert[i], 16) + " ";
                } else {
                    ConvertedByte += Integer.toString(byteArrayToConvert[i], 16) + " ";
                }
            }
        }
        return ConvertedByte;
    }
    /**
     * Encodes with the platform default charset, replaces bytes with spaces, then decodes again
     * with the same charset. Zero padding bytes therefore come back as spaces. A null input
     * returns null.
     */
    private static String removeNonUtf8CompliantCharacters(final String inString) {
        if (null == inString ) return null;
        byte[] byteArr = inString.getBytes();
        for (int i=0; i < byteArr.length; i++) {
            // A byte is kept if its unsigned value is 32-252 or it is tab, LF or CR; 0x00 and 0x15
            // become spaces, while 0x3F stays as '?'.
            int ch= unsignedByteToInt(byteArr[i]);
            // remove any characters outside the valid UTF-8 range as well as all control characters
            // except tabs and new lines
            if ( !((ch > 31 && ch < 253 ) || ch == '\t' || ch == '\n' || ch == '\r') ) {
                byteArr[i]=' ';
            }
        }
        return new String( byteArr );
    }



    /**
     * Masks to 0-255, so byte -1 gives 255. Every multi-byte field here is built from these
     * values, which keeps a set high bit from sign-extending into the sum.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads the 16-bit type code little-endian from bytes 8-9 (block 2) of the ReadAllMemory
     * buffer and maps it to a name; low 0x05 and high 0x00 give 5. Unlisted codes give "Unknown",
     * and so does an array too short to index, since the exception is swallowed.
     */
    public static String getProductNameNew(byte[] data) {
        String productName = "Unknown";
        try
        {
            byte fixtureType_Low = data[8 + PRODUCT_NAME_OFFSET];
            byte fixtureType_High = data[9 + PRODUCT_NAME_OFFSET];

            int Fixture_Type = 0;
            Fixture_Type += (unsignedByteToInt(fixtureType_Low) << 0);
            Fixture_Type += (unsignedByteToInt(fixtureType_High) << 8);

            switch (Fixture_Type) {
                case 7: productName = "Six pack"; break;
                case 5: productName = "MP-5"; break;
                case 6: productName = "Q-7"; break;
                case 4: productName = "P-5"; break;
                case 1: productName = "Unknown"; break;
                default: productName = "Unknown";
            }
        } catch (Exception e) {
        }
        return productName;
    }






    // -------------------------------- PROCEDURE getProductName();  ---------------------------------
    public static String getProductName(NfcV mTag) {
        // Reads block 2 alone and decodes the same type code from answer bytes 1-2. A failed read
        // returns the 1-byte {0x3F}, whose indexing throws inside the try, so the result stays
        // "Unknown".
        String productName = "Unknown";
        try
        {
            // Index 1 skips the response status byte, as in getDMXaddress.
            byte[] data = ReadSingleBlock(new byte[]{0x00, PRODUCT_NAME_BLOCK}, mTag);
            byte fixtureType_Low = data[1 + PRODUCT_NAME_OFFSET];
            byte fixtureType_High = data[2 + PRODUCT_NAME_OFFSET];

            int Fixture_Type = 0;
            Fixture_Type += (unsignedByteToInt(fixtureType_Low) << 0);
            Fixture_Type += (unsignedByteToInt(fixtureType_High) << 8);

            switch (Fixture_Type) {
                case 7: productName = "Six pack"; break;
                case 5: productName = "MP-5"; break;
                case 6: productName = "Q-7"; break;
                case 4: productName = "P-5"; break;
                case 1: productName = "Unknown"; break;
                default: productName = "Unknown";
            }
        } catch (Exception e) {
        }
        return productName;
    }


    // -------------------------------- PROCEDURE getDMXaddress();  ---------------------------------
    public static int getDMXaddressNew(byte[] data) {
        // Joins bytes 1 (low) and 2 (high) of block 0 into 0-65535; bytes 0x01 and 0x02 give
        // 0x0201 = 513. Any indexing failure returns 0, which a caller cannot tell apart from a
        // stored 0.
        int DMX_Address = 0;
        try {
            byte DMX_address_Low = data[0 + DMX_ADDRESS_OFFSET];
            byte DMX_address_High = data[1 + DMX_ADDRESS_OFFSET];
            DMX_Address += (unsignedByteToInt(DMX_address_Low) << 0);
            DMX_Address += (unsignedByteToInt(DMX_address_High) << 8);
        } catch (Exception e){
            DMX_Address = 0;
        }
        return DMX_Address;
    }

    // -------------------------------- PROCEDURE getDMXaddress();  ---------------------------------
    public static int getDMXaddress(NfcV mTag) {
        // Same decode from a one-block read, with the status byte moving the indices to 2 and 3.
        // The 1-byte {0x3F} failure answer throws on indexing, so the method returns 0.
        int DMX_Address = 0;
        try {
            byte[] data = ReadSingleBlock(new byte[]{0x00, DMX_ADDRESS_BLOCK}, mTag);
            byte DMX_address_Low = data[1 + DMX_ADDRESS_OFFSET];
            byte DMX_address_High = data[2 + DMX_ADDRESS_OFFSET];
            DMX_Address += (unsignedByteToInt(DMX_address_Low) << 0);
            DMX_Address += (unsignedByteToInt(DMX_address_High) << 8);
        } catch (Exception e){
            DMX_Address = 0;
        }
        return DMX_Address;
    }

    // ------------------------------------ PROCEDURE getRunningHours():  -----------------------------------------
    public static int getRunningHoursNew(byte[] data) {
        // Block 11 starts at byte 44. Its four bytes form a little-endian 32-bit count, so 0x10
        // 0x27 0x00 0x00 gives 10000, and a top byte of 0x80 or more makes the int negative. There
        // is no try here, so an array shorter than 48 bytes throws ArrayIndexOutOfBoundsException
        // to the caller.
        byte RunningHours_0 = data[44 + RUNNING_HOURS_OFFSET];
        byte RunningHours_1 = data[45 + RUNNING_HOURS_OFFSET];
        byte RunningHours_2 = data[46 + RUNNING_HOURS_OFFSET];
        byte RunningHours_3 = data[47 + RUNNING_HOURS_OFFSET];

        int RunningHours = 0;
        RunningHours += (unsignedByteToInt(RunningHours_0) << 0);
        RunningHours += (unsignedByteToInt(RunningHours_1) << 8);
        RunningHours += (unsignedByteToInt(RunningHours_2) << 16);
        RunningHours += (unsignedByteToInt(RunningHours_3) << 24);
        return RunningHours;
    }

    // ------------------------------------ PROCEDURE getRunningHours():  -----------------------------------------
    public static int getRunningHours(NfcV mTag) {

        // Unlike getRunningHoursNew, a failed read or a short answer returns 0 instead of
        // throwing.
        int RunningHours = 0;
        try {
            byte[] data = ReadSingleBlock(new byte[]{0x00, RUNNING_HOURS_BLOCK}, mTag);
            byte RunningHours_0 = data[1 + RUNNING_HOURS_OFFSET];
            byte RunningHours_1 = data[2 + RUNNING_HOURS_OFFSET];
            byte RunningHours_2 = data[3 + RUNNING_HOURS_OFFSET];
            byte RunningHours_3 = data[4 + RUNNING_HOURS_OFFSET];

            RunningHours += (unsignedByteToInt(RunningHours_0) << 0);
            RunningHours += (unsignedByteToInt(RunningHours_1) << 8);
            RunningHours += (unsignedByteToInt(RunningHours_2) << 16);
            RunningHours += (unsignedByteToInt(RunningHours_3) << 24);
        } catch (Exception e) {
            RunningHours = 0;
        }
        return RunningHours;
    }
    // -------------------------------- PROCEDURE getOperationMode()  -----------------------------------------
    public static int getOperationModeNew(byte[] data) {
        // Byte 3 of block 0 in the ReadAllMemory buffer, returned as 0-255.
        return unsignedByteToInt(data[OPERATION_MODE_OFFSET]);
    }
    // -------------------------------- PROCEDURE getOperationMode()  -----------------------------------------
    public static int getOperationMode(NfcV mTag) {
        // Answer byte 4, after the status byte; a failed read returns 0.
        byte operationMode;
        try {
            byte[] data = ReadSingleBlock(new byte[]{0x00, OPERATION_MODE_BLOCK}, mTag);
            operationMode = data[1 + OPERATION_MODE_OFFSET];
        } catch (Exception e) {
            operationMode = 0;
        }
        return unsignedByteToInt(operationMode);
    }
    // -------------------------------- PROCEDURE getLabel()  -----------------------------------------
    public static String getLabelNew(byte[] data) {
        // Block 2 starts at byte 8, so with LABEL_OFFSET the 32 label bytes are bytes 10-41 of the
        // buffer. The trim drops the spaces that padding turns into; getLabel does not trim.
        byte[] temp = new byte[32]; // 1 block communicates 4 bytes of info, so for 32 chars:
        // 32/4 = 8 blocks of data ==> req res data is 8*4bytes (+1 'response' byte from chip)
        // copy 32 bytes
        System.arraycopy(data, LABEL_OFFSET + 8, temp, 0, 32);
        return removeNonUtf8CompliantCharacters(new String(temp)).trim();
    }

        public static String getLabel(NfcV mTag) {
        String Label;
        // ReadMultipleBlocks already strips each block's status byte, so copying from LABEL_OFFSET
        // takes bytes 2-33. Those reach into a ninth block, which is why nine are read. The
        // 37-byte result ends with the overall status byte, which is not copied.
        byte[] labelData = ReadMultipleBlocks(LABEL_BLOCK, 9, mTag);
        byte[] temp = new byte[32]; // 1 block communicates 4 bytes of info, so for 32 chars:
                                    // 32/4 = 8 blocks of data ==> req res data is 8*4bytes (+1 'response' byte from chip)
        // copy 32 bytes
        System.arraycopy(labelData, LABEL_OFFSET, temp, 0, 32);
        Label = removeNonUtf8CompliantCharacters(new String(temp));
        return Label;
    }

    /**
     * Block 15 starts at byte 15 * 4 = 60. The 16 bytes copied run to byte 76, so the source needs
     * at least 76 bytes, as the ReadAllMemory buffer has.
     */
    public static String getSerialNumberNew(byte[] data) {
        String SerialNumber;
        byte[] temp = new byte[16]; // 1 block communicates 4 bytes of info, so for 16 chars:
        // 16/4 = 4 blocks of data
        // copy 16 bytes
        System.arraycopy(data, 60 + SERIAL_NUMBER_OFFSET, temp, 0, 16);
        // The serial is not trimmed, so padding stays as trailing spaces.
        SerialNumber = removeNonUtf8CompliantCharacters(new String(temp));
        return SerialNumber;
    }

    public static String getSerialNumber(NfcV mTag) {
        String SerialNumber;
        // Four blocks from block 15 give 16 data bytes plus a status byte at index 16, which the
        // copy leaves out. Blocks that fail to read show up as spaces (0x00 or 0x15 bytes) or as
        // '?' characters (0x3F) rather than as an error.
        byte[] SerialNumberData = ReadMultipleBlocks(SERIAL_NUMBER_BLOCK, 4, mTag);
        byte[] temp = new byte[16]; // 1 block communicates 4 bytes of info, so for 16 chars:
        // 16/4 = 4 blocks of data
        // copy the first 16 bytes
        System.arraycopy(SerialNumberData, SERIAL_NUMBER_OFFSET, temp, 0, 16);
        SerialNumber = removeNonUtf8CompliantCharacters(new String(temp));
        return SerialNumber;
    }

    /**
     * Sends a 6-byte frame with the two sector bytes in the order given, whereas the read and
     * write frames swap their address bytes. Connect errors are ignored, and only a transceive
     * IOException becomes {0x3F}; close can still throw IOException to the caller.
     */
    public static byte[] setLockSector(byte[] sectornumber, byte securityStatus, NfcV mTag) throws IOException
    {
        try
        {
            mTag.connect();
            mTag.isConnected();
        }
        catch (IOException e)
        {
        }

        byte[] lockSectorCommand = new byte[]{0x0a, (byte) 0xB2, 0x02, sectornumber[0], sectornumber[1], securityStatus};
        byte[] response;
        try{
            // Send the command
            response = mTag.transceive(lockSectorCommand);
        } catch (IOException e)
        {
            response = new byte[]{0x3f};
        }

        mTag.close();

        return response;
    }
    public static byte[] setPassword(byte passwordNumber, byte[] password, NfcV mTag) throws IOException
    {
        try
        {
            mTag.connect();
            mTag.isConnected();
        }
        catch (IOException e)
        {
        }


        // Index 0 keeps the array default 0. It is followed by the command byte, 0x02, the
        // password number and four password bytes. password needs at least 4 bytes; a shorter one
        // throws ArrayIndexOutOfBoundsException before the frame is sent.
        byte[] SetPasswordCommand = new byte[8];
        SetPasswordCommand[1] = (byte) 0xB1;
        SetPasswordCommand[2] = 0x02;
        SetPasswordCommand[3] = passwordNumber;
        SetPasswordCommand[4] = password[0];
        SetPasswordCommand[5] = password[1];
        SetPasswordCommand[6] = password[2];
        SetPasswordCommand[7] = password[3];


        byte[] response;
        try{
            // Send the command
            response = mTag.transceive(SetPasswordCommand);
        } catch (IOException e){
            response = new byte[]{0x3f};
        }
        mTag.close();
        return response;
    }

    public static byte[] presentPassword(byte passwordNumber, byte[] password, NfcV mTag) throws IOException, InterruptedException {
        try {
            mTag.connect();
            mTag.isConnected();
        } catch (IOException e) {
        }

        // Same 8-byte layout as setPassword, with a different command byte.
        byte[] PresentPasswordCommand = new byte[8];
        PresentPasswordCommand[1] = (byte) 0xB3;
        PresentPasswordCommand[2] = 0x02;
        PresentPasswordCommand[3] = passwordNumber;
        PresentPasswordCommand[4] = password[0];
        PresentPasswordCommand[5] = password[1];
        PresentPasswordCommand[6] = password[2];
        PresentPasswordCommand[7] = password[3];

        byte[] response;
        try{
            // Send the command
            response = mTag.transceive(PresentPasswordCommand);
            // The 500 ms pause runs only after a transceive that did not throw, and before the
            // connection is closed.
            Thread.sleep(500);
        } catch (IOException e){
            response = new byte[]{0x3f};
        }
        mTag.close();
        return response;
    }

    public static byte[] getSecurityStatus(NfcV mTag) throws IOException
    {
        try
        {
            mTag.connect();
            mTag.isConnected();
        }
        catch (IOException e)
        {
        }

        // A 6-byte frame: flag 0x0a, command 0x2c, then the bytes 0, 0, 0x03, 0 as sent. The
        // method returns the raw answer, or {0x3F} if transceive throws.
        byte[] getSecurityStatus = new byte[6];
        getSecurityStatus[0] = 0x0a;
        getSecurityStatus[1] = 0x2c;
        getSecurityStatus[2] = 0;
        getSecurityStatus[3] = 0;
        getSecurityStatus[4] = 0x03;
        getSecurityStatus[5] = 0;

        byte[] response;
        try{
            // Send the command
            response = mTag.transceive(getSecurityStatus);
        } catch (IOException e){
            response = new byte[]{0x3f};
        }

        mTag.close();
        return response;
    }


    public static byte[] ReadAllMemory(NfcV mTag)
    {
        // Each block's status byte is stripped, so byte n*4+k is block n, byte k, the layout every
        // *New getter indexes.
        return ReadMultipleBlocks(0, BLOCKS_TO_READ, mTag);
    }

    /**
     * Presents the password and reads the block over one connection. Calling presentPassword first
     * and then reading would not do the same, because presentPassword closes its connection before
     * returning.
     */
    static byte[] ReadSingleBlock(byte[] startadress, NfcV mTag, byte passwordNumber, byte[] password) throws IOException, InterruptedException {

        try
        {
            mTag.connect();
            mTag.isConnected();
        }
        catch (IOException e)
        {
        }
        byte[] PresentPasswordCommand = new byte[]{0x0a, (byte) 0xB3, 0x02, passwordNumber, password[0], password[1], password[2], password[3]};
        try {
            mTag.transceive(PresentPasswordCommand);
        } catch (IOException e) {
        }
        // The pause runs whether or not the presentation succeeded, and the read follows it
        // regardless.
        Thread.sleep(500);
        // The address array holds the high byte first, but the frame sends startadress[1] before
        // startadress[0]: low byte, then high byte. 0x20 is read single block.
        byte[] readSingleBlockCommand = new byte[]{0x0a,0x20,startadress[1],startadress[0]};
        byte[] response;

        try
        {
            response = mTag.transceive(readSingleBlockCommand);
        }
        catch(IOException exc)
        {
            response = new byte[]{0x3f};
        }
        mTag.close();
        return response;
    }
    /**
     * Returns the chip's raw answer, or {0x3F} if transceive throws. Callers read a good answer as
     * a status byte followed by the 4 block bytes. Each call connects and closes, so ReadAllMemory
     * makes 19 separate connections.
     */
    static byte[] ReadSingleBlock(byte[] startadress, NfcV mTag) throws IOException {

        try
        {
            mTag.connect();
            mTag.isConnected();
        }
        catch (IOException e)
        {
        }
        byte[] readSingleBlockCommand = new byte[]{0x0a,0x20,startadress[1],startadress[0]};
        byte[] response;

        try
        {
            response = mTag.transceive(readSingleBlockCommand);
        }
        catch(IOException exc)
        {
            response = new byte[]{0x3f};
        }
        mTag.close();
        return response;
    }

    /**
     * The result holds 4 bytes per block plus a final status byte, so 3 blocks give 13 bytes with
     * the status at index 12. The status stays 0x00 unless some block gets an answer none of the
     * checks below match. A block answered with 0x15 or {0x3F} is filled with that byte four times
     * and leaves the status at 0x00, so callers must check the data as well.
     */
    public static byte[] ReadMultipleBlocks(int startAddress, int nrOfBlocks, NfcV mTag)
    {
        byte[] result;
        result = new byte[(nrOfBlocks * 4)+1];
        result[(nrOfBlocks * 4)] = 0x00;
        for (int i = 0; i < nrOfBlocks; i++)
        {
            byte[] temp;

            try {
                // startAddress++ is a post-increment, so this read uses the current block and the
                // next pass uses the one after. The pair is high byte then low byte, and
                // ReadSingleBlock swaps them into the frame.
                temp = ReadSingleBlock(new byte[]{(byte)(startAddress >> 8), (byte) (startAddress++)}, mTag);
            } catch (Exception e) {

                Log.i("ERROR", "Read Error");
                // An empty answer fails every check below, so the slot stays zeros and the status
                // byte becomes 0xFF.
                temp = new byte[0];

            }
            try {
                if (temp.length >= 4)
                {
                    // Skips the answer's leading status byte and takes the 4 data bytes after it.
                    System.arraycopy(temp, 1, result, (i * 4), 4);
                }
                else if(temp.length == 2 && temp[1] == 0x15) // ERROR: error code reported by the chip
                {
                    byte[] temp1 = new byte[]{temp[1],temp[1],temp[1],temp[1]};
                    System.arraycopy(temp1, 0, result, (i * 4), 4);
                }

                else if(temp.length == 1 && temp[0] == 0x3F)// ERROR: No response received from chip
                {
                    byte[] temp1 = new byte[]{temp[0],temp[0],temp[0],temp[0]};
                    System.arraycopy(temp1, 0, result, (i * 4), 4);
                }

                else
                {
                    // Any other answer leaves this block's slot as zeros and marks the whole
                    // buffer with 0xFF.
                    result[(nrOfBlocks * 4)] =(byte)0xFF;
                }
            }
            catch (Exception e)
            {
                // An exception thrown while copying is marked the same way as an unrecognised
                // answer.
                result[(nrOfBlocks * 4)] =(byte)0xFF;

            }
        }

        return result;
    }

    /**
     * Turns each pair of hex digits into the char with that code, so "41" gives 'A'. An odd final
     * digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static String convertHexToString(String hex){

        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }

        return sb.toString();
    }

    /**
     * Writes nrOfBlocks blocks from startAddress, taking 4 bytes of data per block, so data needs
     * at least nrOfBlocks * 4 bytes. It returns every block's answer joined in order, so three
     * blocks each answered with {0x00} give {0x00, 0x00, 0x00}. It neither stops nor retries when
     * a block fails.
     */
    public static byte[] WriteMemory(int startAddress, byte[] data, int nrOfBlocks, NfcV mTag)
    {
        byte[] result = new byte[0];
        for (int i = 0; i < nrOfBlocks; i++)
        {
            byte[] dataToWrite = new byte[4];
            System.arraycopy(data, (i * 4), dataToWrite, 0, 4);
            // The post-increment writes the current block and moves on to the next. The address is
            // passed high byte first, and writeSingleBlock swaps the two bytes into the frame.
            byte[] temp = writeSingleBlock(new byte[]{(byte)(startAddress >> 8), (byte)(startAddress++)}, dataToWrite, mTag);

            //write to mirror load old and add new data
            byte[] mirror = new byte[result.length + temp.length];
            System.arraycopy(result, 0, mirror, 0, result.length);
            System.arraycopy(temp, 0, mirror, result.length, temp.length);

            result = mirror;
        }

        int i = 0;
        // Logs each answer byte as a signed decimal, so 0xFF shows as -1.
        while(i < result.length)
        {
            Log.i("write end", Integer.toString(result[i]));
            i++;
        }

        return result;
    }
    /**
     * Closes first so each write starts on a fresh connection, and ignores errors from connect and
     * close.
     */
    public static byte[] writeSingleBlock(byte[] StartAddress, byte[] Data,NfcV mTag)
    {
        // Preset so the catch below has two bytes to set; result is replaced only when transceive
        // returns, and on an IOException it becomes {0x01, 0xFF}.
        byte[] result = new byte[]{0x01,0x01};
        try {
            mTag.close();
            mTag.connect();
            mTag.isConnected();
        }
        catch(IOException e)
        {
        }

        // The low address byte goes first, then the high byte, then the 4 data bytes.
        byte[] WriteSingleBlockFrame = new byte[]{0x0A,0x21, StartAddress[1], StartAddress[0], Data[0],Data[1],Data[2],Data[3]};
        try
        {
            result = mTag.transceive(WriteSingleBlockFrame);
        }
        catch(IOException e)
        {
            Log.i("Writing memory:", "failed");
            result[0] = 0x01;
            result[1] = (byte)0xFF;
        }
        try {
            mTag.close();
        }
        catch(IOException e)
        {
        }
        return result;
    }

    /**
     * Pads the data with 0xFF up to a multiple of 4, so 6 bytes become 8. It then writes one block
     * at a time and stops at the first block whose response still does not start with 0x00.
     */
    public static byte[] SendWriteMultipleBlockCommand(int StartAddress, byte[] DataToWrite, NfcV mTag)
    {
        byte[] response = new byte[]{0x01};
        int NBByteToWrite = DataToWrite.length; //Nb byte to write to the card
        // Counts the tries for the current block and is reset to 0 after each success, so every
        // block gets up to three tries.
        long cpt = 0;
        while(NBByteToWrite%4!=0) NBByteToWrite++;
        // An empty input rounds to 0 bytes, skips the block loop and returns the initial {0x01}.
        byte[] fullByteArrayToWrite = new byte[NBByteToWrite];
        for(int j = 0; j < NBByteToWrite; j++)
        {
            if(j<DataToWrite.length)
            {
                fullByteArrayToWrite[j] = DataToWrite[j];
            }
            else
            {
                fullByteArrayToWrite[j] = (byte)0xFF;
            }
        }

        for(int i=0;i< NBByteToWrite;i=i+4) // 1bloc=4byte
        {
            int incrementAddressStart0, incrementAddressStart1;
            incrementAddressStart0 = StartAddress >> 8;
            // The byte cast keeps the low 8 bits as a signed value, so address 200 becomes -56.
            // That is what gets logged, and the later (byte) cast sends it as 0xC8.
            incrementAddressStart1 = (byte)StartAddress;
            StartAddress++;
            // Reset to a non-zero value so that the retry loop sends at least once for every
            // block; otherwise the previous block's 0x00 would skip it.
            response[0]=0x01;

            Log.i("Adr 0",Integer.toString(incrementAddressStart0));
            Log.i("Adr 1",Integer.toString(incrementAddressStart1));
            // Send command while error occured (max 3 times)
            while (response[0] != 0x00 && cpt <= 2)
            {
                response = SendWriteSingleBlockCommand(mTag,new byte[]{(byte)incrementAddressStart0, (byte)incrementAddressStart1} , new byte[]{fullByteArrayToWrite[i],fullByteArrayToWrite[i+1],fullByteArrayToWrite[i+2],fullByteArrayToWrite[i+3]});
                cpt++;
            }
            if(response[0] != 0x00) // If it still fails after 3 tries : BREAK
            {
                break;
            }
            cpt = 0;
        }
        return response;
    }
    /**
     * Returns the chip's answer, flag 0x00 on success or 0x01 on error, so that the caller can
     * retry. An exception ends the loop and returns the last response, which starts as {0xFF}.
     */
    public static byte[] SendWriteSingleBlockCommand(NfcV myTag,byte[] StartAddress, byte[] DataToWrite)
    {
        byte[] response = new byte[]{(byte)0xFF};
        // Starts at 1, so the first exception raises it to 2, which ends the loop at once. The
        // frame is therefore sent once per call, and retries come from
        // SendWriteMultipleBlockCommand.
        int errorOccured = 1;
        byte[] WriteSingleBlockFrame = new byte[]{0x0A,0x21, StartAddress[1], StartAddress[0], DataToWrite[0],DataToWrite[1],DataToWrite[2],DataToWrite[3]};
        while(errorOccured != 0) // Send command until the chip answers
        {

            try
            {
                myTag.close();
                myTag.connect();
                response = myTag.transceive(WriteSingleBlockFrame);
                errorOccured = 0;
                // Any answer, even one with an error flag, ends the loop; only a leading 0x00 is
                // logged as a success.
                if(response[0] == 0x00)
                {
                    Log.i("*******", "**SUCCESS** Write Data " + DataToWrite[0] + " " + DataToWrite[1] + " " + DataToWrite[2] + " " + DataToWrite[3] + " at address " + StartAddress[0] + " " + StartAddress[1]);
                }
            }
            catch(Exception e)
            {
                errorOccured++;
                Log.i("NFCCOmmand", "Write Single block command  " + errorOccured);
                if(errorOccured == 2) // If error because command dont reach the NFC : BREAK
                {
                    Log.i("Exception", "Exception " + e.getMessage());
                    Log.i("WRITE", "**ERROR WRITE SINGLE** at address " + ConvertHexByteArrayToString(StartAddress));
                    errorOccured = 0;
                }
            }
        }
        // Close errors are ignored, so the returned answer is not affected by them.
        try {
            myTag.close();
        }
        catch(Exception e)
        {
        }
        return response;
    }
}
