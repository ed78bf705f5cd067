// Stand-in for devsmart's com.devsmart.android.IOUtils: copies a stream into another.
package com.devsmart.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    private static final int BUFFER_SIZE = 8192;

    public interface DataProgressCallback {
        void onDataProgress(int bytesWritten);
    }

    /**
     * Copies all of input to output, reporting the running count of bytes written after each chunk
     * (callback may be null). Both streams are closed at the end, also on failure, since callers
     * hand over streams they opened for this copy only.
     */
    public static void pumpStream(InputStream input, OutputStream output, DataProgressCallback callback) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                total += read;
                if (callback != null) {
                    callback.onDataProgress(total);
                }
            }
            output.flush();
        }
        finally {
            try {
                input.close();
            }
            finally {
                output.close();
            }
        }
    }
}
