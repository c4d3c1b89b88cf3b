/*
 * Computes 16-bit checksums over byte arrays in two ways: calc_crc16 folds each byte through a
 * 256-entry lookup table with int arithmetic, while calc_crc shifts each byte through eight
 * single-bit steps using the POLYNOMIAL constant. Both start from 0xFFFF, keep no state between
 * calls and return the register after the last byte without further change. Only calc_crc compares
 * its result with CHECK_VALUE, and it logs when they match.
 */
package com.example.sgm.artengine;

import android.util.Log;

/**
 * Holds only static members, so both methods are called without an instance.
 */
public class Crc16 {
    
    /**
     * Start value of the register in calc_crc; an empty array returns it unchanged.
     */
    public static final long PRESET_VALUE = 0xFFFFL;
    /**
     * XORed into the register in calc_crc after each right shift whose dropped bit was 1.
     */
    public static final long POLYNOMIAL = 0x8408L;  
    /**
     * Used only for the log check in calc_crc; it never changes the returned value.
     */
    public static final long CHECK_VALUE = 0xF0B8L;
    /**
     * Handles one byte per loop step rather than one bit; a null array throws NullPointerException
     * from the for-each loop, and an empty one returns 0xFFFF.
     */
    public static int calc_crc16(byte[] bytes) {
        

        // The table is rebuilt on every call; t[0] is never assigned and keeps Java's default of
        // 0.
        int[] t = new int[256];
        t[1] = 49345; t[2] = 49537; t[3] = 320; t[4] = 49921; t[5] = 960; t[6] = 640; t[7] = 49729; t[8] = 50689; t[9] = 1728; t[10] = 1920; t[11] = 51009; t[12] = 1280; t[13] = 50625; t[14] = 50305; t[15] = 1088;
        t[16] = 52225; t[17] = 3264; t[18] = 3456; t[19] = 52545; t[20] = 3840; t[21] = 53185; t[22] = 52865; t[23] = 3648; t[24] = 2560; t[25] = 51905; t[26] = 52097; t[27] = 2880; t[28] = 51457; t[29] = 2496; t[30] = 2176; t[31] = 51265;
        t[32] = 55297; t[33] = 6336; t[34] = 6528; t[35] = 55617; t[36] = 6912; t[37] = 56257; t[38] = 55937; t[39] = 6720; t[40] = 7680; t[41] = 57025; t[42] = 57217; t[43] = 8000; t[44] = 56577; t[45] = 7616; t[46] = 7296; t[47] = 56385;
        t[48] = 5120; t[49] = 54465; t[50] = 54657; t[51] = 5440; t[52] = 55041; t[53] = 6080; t[54] = 5760; t[55] = 54849; t[56] = 53761; t[57] = 4800; t[58] = 4992; t[59] = 54081; t[60] = 4352; t[61] = 53697; t[62] = 53377; t[63] = 4160;
        t[64] = 61441; t[65] = 12480; t[66] = 12672; t[67] = 61761; t[68] = 13056; t[69] = 62401; t[70] = 62081; t[71] = 12864; t[72] = 13824; t[73] = 63169; t[74] = 63361; t[75] = 14144; t[76] = 62721; t[77] = 13760; t[78] = 13440; t[79] = 62529;
        t[80] = 15360; t[81] = 64705; t[82] = 64897; t[83] = 15680; t[84] = 65281; t[85] = 16320; t[86] = 16000; t[87] = 65089; t[88] = 64001; t[89] = 15040; t[90] = 15232; t[91] = 64321; t[92] = 14592; t[93] = 63937; t[94] = 63617; t[95] = 14400;
        t[96] = 10240;  t[97] = 59585; t[98] = 59777; t[99] = 10560; t[100] = 60161; t[101] = 11200; t[102] = 10880; t[103] = 59969; t[104] = 60929; t[105] = 11968; t[106] = 12160; t[107] = 61249; t[108] = 11520; t[109] = 60865; t[110] = 60545; t[111] = 11328;
        t[112] = 58369; t[113] = 9408; t[114] = 9600; t[115] = 58689; t[116] = 9984; t[117] = 59329; t[118] = 59009; t[119] = 9792; t[120] = 8704; t[121] = 58049; t[122] = 58241; t[123] = 9024; t[124] = 57601; t[125] = 8640; t[126] = 8320; t[127] = 57409;
        t[128] = 40961; t[129] = 24768; t[130] = 24960; t[131] = 41281; t[132] = 25344; t[133] = 41921; t[134] = 41601; t[135] = 25152; t[136] = 26112; t[137] = 42689; t[138] = 42881; t[139] = 26432; t[140] = 42241; t[141] = 26048; t[142] = 25728; t[143] = 42049;
        t[144] = 27648; t[145] = 44225; t[146] = 44417; t[147] = 27968; t[148] = 44801; t[149] = 28608; t[150] = 28288; t[151] = 44609; t[152] = 43521; t[153] = 27328; t[154] = 27520; t[155] = 43841; t[156] = 26880; t[157] = 43457; t[158] = 43137; t[159] = 26688;
        t[160] = 30720; t[161] = 47297; t[162] = 47489; t[163] = 31040; t[164] = 47873; t[165] = 31680; t[166] = 31360; t[167] = 47681; t[168] = 48641; t[169] = 32448; t[170] = 32640; t[171] = 48961; t[172] = 32000; t[173] = 48577; t[174] = 48257; t[175] = 31808;
        t[176] = 46081; t[177] = 29888; t[178] = 30080; t[179] = 46401; t[180] = 30464; t[181] = 47041; t[182] = 46721; t[183] = 30272; t[184] = 29184; t[185] = 45761; t[186] = 45953; t[187] = 29504; t[188] = 45313; t[189] = 29120; t[190] = 28800; t[191] = 45121;
        t[192] = 20480; t[193] = 37057; t[194] = 37249; t[195] = 20800; t[196] = 37633; t[197] = 21440; t[198] = 21120; t[199] = 37441; t[200] = 38401; t[201] = 22208; t[202] = 22400; t[203] = 38721; t[204] = 21760; t[205] = 38337; t[206] = 38017; t[207] = 21568;
        t[208] = 39937; t[209] = 23744; t[210] = 23936; t[211] = 40257; t[212] = 24320; t[213] = 40897; t[214] = 40577; t[215] = 24128; t[216] = 23040; t[217] = 39617; t[218] = 39809; t[219] = 23360; t[220] = 39169; t[221] = 22976; t[222] = 22656; t[223] = 38977;
        t[224] = 34817; t[225] = 18624; t[226] = 18816; t[227] = 35137; t[228] = 19200; t[229] = 35777; t[230] = 35457; t[231] = 19008; t[232] = 19968; t[233] = 36545; t[234] = 36737; t[235] = 20288; t[236] = 36097; t[237] = 19904; t[238] = 19584; t[239] = 35905;
        t[240] = 17408; t[241] = 33985; t[242] = 34177; t[243] = 17728; t[244] = 34561; t[245] = 18368; t[246] = 18048; t[247] = 34369; t[248] = 33281; t[249] = 17088; t[250] = 17280; t[251] = 33601; t[252] = 16640; t[253] = 33217; t[254] = 32897; t[255] = 16448;
        // Each step keeps the register within 16 bits, since crc >>> 8 is at most 255 and every
        // table entry is below 65536.
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Shift binds tighter than XOR, so this is (crc >>> 8) ^ t[index]; the & 0xff keeps
            // the index in 0..255 despite sign extension, e.g. crc 0xFFFF with b = (byte)0x80
            // gives 0xFFFF007F, masked to index 127.
            crc = crc >>> 8 ^ t[(crc ^ b) & 0xff];
        }
        // Returned as is, with no final XOR or byte swap.
        return crc;
    }
    
    /**
     * Returns a long whose value stays within 16 bits; a null array throws NullPointerException at
     * data.length.
     */
    public static long calc_crc(byte[] data)
    {
        long  current_crc_value = PRESET_VALUE;
        for(int k = 0; k < data.length; k++)
        {
            // Bitwise exclusive-OR the next byte with the current
            // CRC value
            current_crc_value ^= data[k] & 0xFFL;
            // Example: for the array {0x00} the register is 0xFFFF after the XOR; its LSB is 1, so
            // the first step gives 0x7FFF ^ 0x8408 = 0xFBF7.
            for(int i = 0; i < 8; i++)
            {
                // Test if the LSB is set
                if((current_crc_value & 1L) == 1L)
                    // The LSB of the current CRC is set so
                    // XOR it with the CRC polynomial mask
                    // first before the right shift
                    current_crc_value = current_crc_value >> 1 ^ POLYNOMIAL;
                else
                    // The LSB of the current CRC is not set
                    // so just do the right shift
                    current_crc_value >>= 1;
            }
        }

        // The log is only a side effect; the value is returned whether or not it matches.
        if(current_crc_value == CHECK_VALUE)
        	Log.i("Crc16","MATCH");
        return current_crc_value;

    }
}
