/*
 * Static helpers for length-prefixed fields: every string or array is a 4-byte int count followed
 * by its elements, with strings as UTF-8 bytes. Readers check the count against the remaining
 * bytes before allocating. Errors are printed rather than thrown, so a failed read returns null.
 */
package com.ralnorex.bazar.client.networking;

import java.io.IOException;
import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;

public class PacketUtils {

    /**
     * The count must be non-negative and must fit in the bytes still available divided by the
     * element size. For example, with 20 bytes left and elementSize 8, at most 2 elements pass
     * (integer division). A corrupt count is rejected before any array is allocated.
     */
    private static int readLength(ChannelBufferInputStream in, int elementSize) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available() / elementSize) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    public static String readString(ChannelBufferInputStream in) {
        byte[] tempBytes = null;
        try {
            int tempLength = readLength(in, 1);
            tempBytes = new byte[tempLength];
            in.read(tempBytes, 0, tempLength);
        } catch (Exception e) {
            System.out.print("Error reading stream: " + e.getMessage());
            e.printStackTrace();
        }

        String result = null;
        try {
            // If reading failed, tempBytes is null and this call throws inside the try, so the
            // method returns null. A zero count yields an empty string.
            result = new String(tempBytes, 0, tempBytes.length, "UTF8");
        } catch (Exception e) {
            System.out.print("Error convert byte array to string: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    public static void writeString(ChannelBufferOutputStream out, String value) {
        // The prefix is the UTF-8 byte count, not the character count. "é" is one character but
        // two bytes, so 2 is written.
        byte[] encodedString = value.getBytes(Charset.forName("UTF-8"));
        try {
            out.writeInt(encodedString.length);
            out.write(encodedString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeArray(ChannelBufferOutputStream out, byte[] array) {
        try {
            // A null array is written as count 0, so the reader gets an empty array rather than
            // null.
            if (array == null) array = new byte[] {};
            out.writeInt(array.length);
            out.write(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeArray(ChannelBufferOutputStream out, int[] array) {
        try {
            if (array == null) array = new int[] {};
            out.writeInt(array.length);
            for (int i = 0; i < array.length; i++)
                out.writeInt(array[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeArray(ChannelBufferOutputStream out, long[] array) {
        try {
            if (array == null) array = new long[] {};
            out.writeInt(array.length);
            for (int i = 0; i < array.length; i++)
                out.writeLong(array[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The count stays a 4-byte int, but each element is written as 2 bytes keeping the low 16
     * bits. For example, 70000 goes out as 4464.
     */
    public static void writeArrayUnsignedShort(ChannelBufferOutputStream out, int[] array) {
        try {
            if (array == null) array = new int[] {};
            out.writeInt(array.length);
            for (int i = 0; i < array.length; i++)
                out.writeShort(array[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readByteArray(ChannelBufferInputStream in) {
        byte[] tempBytes = null;
        try {
            int tempLength = readLength(in, 1);
            tempBytes = new byte[tempLength];
            in.read(tempBytes, 0, tempLength);
        } catch (Exception e) {
            System.out.print("Error reading stream: " + e.getMessage());
            e.printStackTrace();
        }
        return tempBytes;
    }

    public static int[] readIntArray(ChannelBufferInputStream in) {
        int[] values = null;
        try {
            // elementSize 4 matches readInt, so the count cannot exceed the remaining bytes
            // divided by four.
            int size = readLength(in, 4);
            values = new int[size];
            for (int i = 0; i < size; i++)
                values[i] = in.readInt();
        } catch (Exception e) {
            System.out.print("Error reading stream: " + e.getMessage());
            e.printStackTrace();
        }
        return values;
    }

    public static long[] readLongArray(ChannelBufferInputStream in) {
        long[] values = null;
        try {
            int size = readLength(in, 8);
            values = new long[size];
            for (int i = 0; i < size; i++)
                values[i] = in.readLong();
        } catch (Exception e) {
            System.out.print("Error reading stream: " + e.getMessage());
            e.printStackTrace();
        }
        return values;
    }

}
