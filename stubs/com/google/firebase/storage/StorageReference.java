// Stand-in for Cloud Storage for Firebase's StorageReference: a path under the folder named by "firebase.storage.dir".
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/");
        return new StorageReference(joined.replaceAll("^/|/$", ""));
    }

    /** The object's bytes; the Task fails when the folder is not set, the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> result = new TaskCompletionSource<>();
        try {
            String dir = System.getProperty("firebase.storage.dir");
            if (dir == null) {
                throw new FileNotFoundException("No storage folder: the system property firebase.storage.dir is not set");
            }
            File file = new File(dir, path);
            if (!file.isFile()) {
                // Firebase fails here with a StorageException, not a FileNotFoundException.
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded");
            }
            result.setResult(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }
}
