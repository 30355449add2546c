/*
 * SHA-256 helpers for the APK download: a fresh digest for the streaming check in UpdateChecker,
 * lowercase hex for comparing with latest.json, and a whole-file check that MainActivity runs before
 * installing an APK that was saved earlier.
 */
package ru.lorrotro.parent.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Контрольные суммы SHA-256.
 */
public final class Sha256 {

    private Sha256() {
    }

    /** Новый дайджест SHA-256; алгоритм есть в любой Java. */
    public static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Нет SHA-256", e);
        }
    }

    /** Байты строчными hex-цифрами. */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    /** Совпадает ли SHA-256 файла с ожидаемым (регистр не важен); нечитаемый файл — нет. */
    public static boolean matches(File file, String expectedHex) {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        return hex(digest.digest()).equalsIgnoreCase(expectedHex);
    }
}
