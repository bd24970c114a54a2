/*
 * Builds the reply dialog in code and turns what the user sends into ReplyMessage objects for one
 * listener. Send posts trimmed, non-empty text as a finished message. Attach closes the dialog,
 * asks the media-read permission that suits the platform level, and opens the picker.
 * sendAttachment then announces the file as sending, and upload reports it again, under the same
 * timestamp, as sent with its server address or as failed with its local path.
 */
package net.garrimex.ui.task.detail;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.garrimex.core.util.permission.GarriMexPermissions;
import net.garrimex.data.attachment.AttachmentPicker;
import net.garrimex.data.model.task.ReplyMessage;
import net.garrimex.utils.ResResolver;
import net.garrimex.utils.UploadFileHelper;

import java.io.File;

/**
 * The reply dialog: a text field, send and attach. A text reply goes out sent (status 1); an
 * attachment goes out sending (2), and then, from its upload, sent with its address or failed (3).
 */
public class TaskReplyComposer {
    private OnUserReplyListener listener;

    public interface OnUserReplyListener {
        void onUserReply(ReplyMessage message);
    }

    public void setOnUserReplyListener(OnUserReplyListener listener) {
        this.listener = listener;
    }

    public void showReplyComposer(Fragment fragment, Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(ResResolver.getString("garrimex_reply"));
        EditText input = new EditText(context);
        input.setHint(ResResolver.getString("garrimex_reply_hint"));
        Button attach = new Button(context);
        attach.setText(ResResolver.getString("garrimex_attach"));
        Button send = new Button(context);
        send.setText(ResResolver.getString("garrimex_send"));
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(attach);
        buttons.addView(send);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(buttons);
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Blank text leaves the dialog open and sends nothing.
            if (!text.isEmpty()) {
                dialog.dismiss();
                reply(new ReplyMessage(text, 1, 1, System.currentTimeMillis(), true));
            }
        });
        attach.setOnClickListener(v -> {
            dialog.dismiss();
            // From TIRAMISU on, the image-read permission is asked in place of the storage read
            // permission.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
            GarriMexPermissions.getInstance().request(fragment, permission, granted -> {
                if (granted) {
                    AttachmentPicker.INSTANCE.open(fragment, this::sendAttachment);
                } else {
                    Toast.makeText(context, ResResolver.getString("garrimex_permission_denied"), Toast.LENGTH_SHORT).show();
                }
            });
        });
        dialog.setContentView(layout);
        dialog.show();
    }

    private void sendAttachment(File file, String mimeType) {
        String type = mimeType == null ? "" : mimeType;
        // The MIME type picks the message type: "image/png" gives 2, "video/mp4" gives 3, and
        // "application/pdf" or a null type gives 4.
        int msgType = type.startsWith("image/") ? 2 : type.startsWith("video/") ? 3 : 4;
        ReplyMessage sending = new ReplyMessage(file.getPath(), msgType, 2, System.currentTimeMillis(), true);
        reply(sending);
        // The listener sees this message twice: first as sending here, then as sent or failed from
        // the upload, both under the timestamp that names it.
        upload(sending, this::reply);
    }

    /** Uploads a sending message's attachment; done gets it as sent, with its address, or as failed. */
    public static void upload(ReplyMessage message, OnUserReplyListener done) {
        // UploadFileHelper keeps a single listener, and this call replaces it; the result of any
        // upload finishing after this point goes to this message's callback.
        UploadFileHelper.INSTANCE.setOnUploadFileListener(new UploadFileHelper.OnUploadFileListener() {
            @Override
            public void onUploadSuccess(String address) {
                // The sent copy's content is the server's address instead of the local path.
                done.onUserReply(new ReplyMessage(address, message.getMsgType(), 1, message.getTimeStamp(), true));
            }

            @Override
            public void onUploadFailed(String reason) {
                Log.w("TaskReplyComposer", "upload failed: " + reason);
                // The failed copy keeps the local path, so a retry from the list can read the file
                // again.
                done.onUserReply(new ReplyMessage(message.getContent(), message.getMsgType(), 3, message.getTimeStamp(), true));
            }
        });
        UploadFileHelper.INSTANCE.upload(new File(message.getContent()));
    }

    private void reply(ReplyMessage message) {
        if (listener != null) {
            listener.onUserReply(message);
        }
    }
}
