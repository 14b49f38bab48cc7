package com.lanmelix.miband2;

/**
 * User profile written to the band (gender 1 = male, 0 = female; type 0 = normal).
 */
public class UserInfo {
    private final int uid;
    private final int gender;
    private final int age;
    private final int heightCm;
    private final int weightKg;
    private final String alias;
    private final int type;

    public UserInfo(int uid, int gender, int age, int heightCm, int weightKg, String alias, int type) {
        this.uid = uid;
        this.gender = gender;
        this.age = age;
        this.heightCm = heightCm;
        this.weightKg = weightKg;
        this.alias = alias;
        this.type = type;
    }

    /**
     * The 20 bytes of the user info characteristic: uid (little endian), gender, age, height,
     * weight, type, the alias in 10 bytes (cut or zero filled) and a check byte, the CRC-8 of the
     * first 19 bytes xor the last byte of the band's address ("..:A1" gives 0xA1).
     */
    public byte[] getBytes(String mac) {
        byte[] data = new byte[20];
        data[0] = (byte) uid;
        data[1] = (byte) (uid >>> 8);
        data[2] = (byte) (uid >>> 16);
        data[3] = (byte) (uid >>> 24);
        data[4] = (byte) gender;
        data[5] = (byte) age;
        data[6] = (byte) heightCm;
        data[7] = (byte) weightKg;
        data[8] = (byte) type;
        byte[] name = alias.getBytes();
        System.arraycopy(name, 0, data, 9, Math.min(name.length, 10));
        int last = Integer.parseInt(mac.substring(mac.length() - 2), 16);
        data[19] = (byte) (crc8(data, 19) ^ last);
        return data;
    }

    // CRC-8 (polynomial x^8+x^5+x^4+1, bits taken low first, start 0)
    private static int crc8(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
        }
        return crc;
    }

    @Override
    public String toString() {
        return "uid:" + uid + ",gender:" + gender + ",age:" + age + ",height:" + heightCm
                + ",weight:" + weightKg + ",alias:" + alias + ",type:" + type;
    }
}
