/*
 * Lets the user pick any openable file through the system content picker and hands a cache copy of
 * it to a listener. open keeps the application context and listener in the single enum instance
 * and starts the picker with REQUEST_CODE. The host must pass the fragment's activity result to
 * onAttachmentRequestResult. That method ignores other codes, cancels and empty results, copies
 * the content into an attachments folder of the cache, and names its MIME type.
 */
package net.garrimex.data.attachment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Lets the user pick a file to attach: the picker is opened from a fragment, whose result comes back
 * through onAttachmentRequestResult; the file is copied into the app's cache and handed on.
 */
public enum AttachmentPicker {
    INSTANCE;

    public static final int REQUEST_CODE = 1741;
    private Context context;
    private OnAttachmentPickedListener listener;

    public interface OnAttachmentPickedListener {
        void onAttachmentPicked(File file, String mimeType);
    }

    public void open(Fragment fragment, OnAttachmentPickedListener listener) {
        this.context = fragment.getContext().getApplicationContext();
        this.listener = listener;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onAttachmentRequestResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || listener == null) {
            return;
        }
        Uri uri = data.getData();
        ContentResolver resolver = context.getContentResolver();
        // The copy is named after the last segment of the URI path, so two picks ending in the
        // same segment share one cache file, the later replacing the earlier.
        File file = new File(new File(context.getCacheDir(), "attachments"), new File(uri.getPath()).getName());
        file.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.e("AttachmentPicker", "cannot read " + uri, e);
            // A failed copy reaches the listener not at all.
            return;
        }
        String type = resolver.getType(uri);
        // The resolver's type comes first; the name-based guess is the fallback and is null for an
        // unknown extension.
        listener.onAttachmentPicked(file, type != null ? type : URLConnection.guessContentTypeFromName(file.getName()));
    }
}
