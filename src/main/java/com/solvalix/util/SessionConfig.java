package com.solvalix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The licence record: the stored preference "rc" (hex), decrypted with the key bytes that ThisApp
 * reads, as GPSService decrypts it. With no record, or one that does not decrypt, loadFields()
 * returns null and state stays 0.
 */
public class SessionConfig {
    public int state = 0;
    public long expiresAt = 0;
    private final Context context;
    private final byte[] key;

    public SessionConfig(Context context, byte[] key) {
        this.context = context;
        this.key = key;
    }

    public String[] loadFields() {
        state = 0;
        expiresAt = 0;
        if (context == null || key == null || key.length < 18) return null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String record = sp.getString("rc", "").trim();
        if (record.length() < 2) return null;
        String text;
        try {
            // same cipher set-up as GPSService.onCreate / decryptConfig
            String config = new String(key);
            byte[] algoVector = new byte[3];
            algoVector[0] = 65;
            algoVector[1] = (byte) (algoVector[0] + 4);
            algoVector[2] = (byte) ((char) key[3] + 17);
            String algo = new String(algoVector);
            byte[] checkAlgo = {78, 11, 80, 97, 100, 50, 40, 30, 20};
            checkAlgo[1] += checkAlgo[4];
            checkAlgo[5] = checkAlgo[4];
            checkAlgo[6] = (byte) (checkAlgo[4] + 5);
            checkAlgo[7] = (byte) (checkAlgo[6] + 5);
            checkAlgo[8] = (byte) (checkAlgo[7] - 7);
            algoVector[0] += 2;
            algoVector[1] -= 3;
            algoVector[2] = algoVector[0];
            String algo2 = algo + File.separatorChar + new String(algoVector) + File.separatorChar + new String(checkAlgo);
            Cipher cipher = Cipher.getInstance(algo2);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(config.substring(17).getBytes(), algo),
                    new IvParameterSpec(config.substring(0, 16).getBytes()));
            byte[] hex = new byte[record.length() / 2];
            for (int i = 0; i < hex.length; i++)
                hex[i] = (byte) Integer.parseInt(record.substring(i * 2, i * 2 + 2), 16);
            byte[] res = cipher.doFinal(hex);
            int len = res.length;
            while (len > 0 && res[len - 1] == 0) len--;
            text = new String(res, 0, len);
        } catch (Exception e) {
            return null;
        }
        String[] fields = new String[35];
        StringTokenizer tokenizer = new StringTokenizer(text, ",");
        int idx = 0;
        while (tokenizer.hasMoreTokens() && idx < fields.length) fields[idx++] = tokenizer.nextToken();
        if (idx < 28) return null;
        try {
            expiresAt = Long.parseLong(fields[12]);
            if (expiresAt * 1000L > System.currentTimeMillis()) state = Integer.parseInt(fields[20]);
        } catch (Exception e) {
            state = 0;
        }
        return fields;
    }
}
