// Stand-in for StorageManager's proxy file descriptors (served by the system's FUSE bridge on a phone): a Robolectric
// shadow of android.os.storage.StorageManager whose openProxyFileDescriptor reads the callback's bytes at once into a
// temporary file and hands out a read-only descriptor of it.
package stubs.storage;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ProxyFileDescriptorShadow extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler)
            throws IOException {
        File file = File.createTempFile("proxy", null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            long size = callback.onGetSize();
            for (long offset = 0; offset < size; ) {
                int n = callback.onRead(offset, (int) Math.min(buf.length, size - offset), buf);
                if (n <= 0) break;
                out.write(buf, 0, n);
                offset += n;
            }
        } catch (ErrnoException e) {
            throw new IOException(e);
        } finally {
            callback.onRelease();
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        file.delete();
        return fd;
    }
}
