package com.ralnorex.bazar.client.utils;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * класс, реализующий набор статических методов-функций для
 * хеширования данных (MD5, в том числе с солью) и генерации UUID
 */
public class CryptoSystem {

    /*
    Хеширует произвольную строку Text с солью Salt, предварительно преобразовав соль в MD5
     */
    public static byte[] GetMD5Salted(String text, String salt) {
        byte[] md5Salt = GetMD5(salt);
        return GetMD5Salted(text, md5Salt);
    }


    /*
    Хеширует произвольную строку Text с солью Salt (MD5 соли), чередуя байты MD5 текста и соли
     */
    public static byte[] GetMD5Salted(String text, byte[] md5Salt) {
        byte[] md5Text = GetMD5(text);
        byte[] saltedMd5 = new byte[32];

        int j = 0;

        for (int i = 0; i < md5Text.length; i++) {
            saltedMd5[j++] = md5Text[i];
            saltedMd5[j++] = md5Salt[i];
        }

        return GetMD5(saltedMd5);
    }

    /*
    Хеширует произвольную строку Text с солью Salt, предварительно преобразовав соль в MD5, и возвращает хекс-строку
     */
    public static String GetMD5SaltedHexString(String text, String salt) {
        return ByteArrayToHexString(GetMD5Salted(text, salt));
    }


    /*
    Хеширует произвольную строку Text с солью Salt и возвращает хекс-строку
     */
    public static String GetMD5SaltedHexString(String text, byte[] md5Salt) {
        return ByteArrayToHexString(GetMD5Salted(text, md5Salt));
    }

    /*
     Производит преобразование произвольной строки к сообщению md5
    * */
    public static byte[] GetMD5(String text) {
        byte[] bytesOfMessage = null;
        try {
            bytesOfMessage = text.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return GetMD5(bytesOfMessage);
    }

    public static byte[] GetMD5(byte[] bytesOfMessage) {

        byte[] thedigest = null;

        // задаем алгоритм хеширования
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            //вносим в md наш текст
            thedigest = md.digest(bytesOfMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thedigest;
    }

    public static String GetMD5HexString(String text) {
        return ByteArrayToHexString(GetMD5(text));
    }


    public static boolean IsMD5Equals(byte[] src, byte[] dest) {
        if (src.length != 16 || dest.length != 16) {
            throw new IllegalArgumentException("Arrays illegal length");
        }

        for (int i = 0; i < src.length; i++) {
            if (src[i] != dest[i]) {

                return false;
            }
        }

        return true;
    }


    /*
    * создаёт и возвращает строковое представление хекс-дампа массива байт
    * */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString((bytes[i] & 0xFF)
                    | 0x100).substring(1, 3));
        }

        return sb.toString();
    }

    public static String GenerateStringUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
