package com.ixvenia.utils;

import java.util.Random;

public class CFileUtil {
    private static final Random random = new Random();

    /**
     * A random six-digit number, used in file names.
     */
    public static String getRandNum() {
        return String.valueOf(100000 + random.nextInt(900000));
    }
}
