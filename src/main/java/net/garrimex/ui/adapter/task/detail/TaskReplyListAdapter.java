/*
 * Shows a task's reply messages as rows built in code. Each row shows sender and time, then the
 * rich text of a text reply or the kind and file name of an attachment, then a sending or failed
 * line. The adapter owns its list, changed only through update and remove. Only a failed
 * attachment row is clickable. Its tap marks the message sending, tells the listener, and
 * re-uploads it through TaskReplyComposer.upload, whose result also goes to the listener at the
 * message's current position.
 */
package net.garrimex.ui.adapter.task.detail;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garrimex.common.CustomConfig;
import net.garrimex.data.model.task.ReplyMessage;
import net.garrimex.ui.task.detail.TaskReplyComposer;
import net.garrimex.utils.DateFormatUtil;
import net.garrimex.utils.ResResolver;
import net.garrimex.utils.RichTextSlicer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The replies of a task, oldest first. A failed attachment, tapped, is marked sending, handed to
 * the listener, uploaded again and handed on once more as sent or failed.
 */
public class TaskReplyListAdapter extends RecyclerView.Adapter<TaskReplyListAdapter.ReplyHolder> {
    private final Context context;
    private final Fragment fragment;
    private final List<ReplyMessage> dataList = new ArrayList<>();
    private OnReplyEventListener listener;

    public interface OnReplyEventListener {
        void onRetrySendingMessage(int position, ReplyMessage message);
    }

    public TaskReplyListAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public void setOnReplyEventListener(OnReplyEventListener listener) {
        this.listener = listener;
    }

    /**
     * The replies are copied in, so later changes to the passed list don't reach the adapter.
     */
    public void update(List<ReplyMessage> replies) {
        dataList.clear();
        dataList.addAll(replies);
        notifyDataSetChanged();
    }

    public void update(ReplyMessage message) {
        dataList.add(message);
        notifyItemInserted(dataList.size() - 1);
    }

    public void remove(int position) {
        dataList.remove(position);
        notifyItemRemoved(position);
    }

    public List<ReplyMessage> getDataList() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public ReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 8, 0, 8);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ReplyHolder(row);
    }

    @Override
    public void onBindViewHolder(ReplyHolder holder, int position) {
        ReplyMessage message = dataList.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        // Rows are recycled, so the previous message's views are cleared before new ones are
        // added.
        row.removeAllViews();
        String who = ResResolver.getString(message.isFromUser() ? "garrimex_me" : "garrimex_customer_service");
        row.addView(text(who + " · " + DateFormatUtil.dateFormat(message.getTimeStamp(), null)));
        if (message.getMsgType() == 1) {
            row.addView(RichTextSlicer.getRichTextView(context, fragment, message.getContent()));
        } else {
            row.addView(text("[" + message.getReplyFormat() + "] " + new File(message.getContent()).getName()));
        }
        if (message.getMsgStatus() != 1) {
            // Any status other than 1 or 2 shows as failed.
            row.addView(text(ResResolver.getString(message.getMsgStatus() == 2 ? "garrimex_sending" : "garrimex_send_failed")));
        }
        // Failed text replies are never retried here; only attachments keep a local path to upload
        // again.
        boolean retry = message.getMsgStatus() == 3 && message.getMsgType() != 1;
        // The position is read at tap time, so rows inserted or removed since binding don't shift
        // it. A recycled row that can't retry loses its old click listener.
        row.setOnClickListener(retry ? v -> retry(holder.getAdapterPosition(), message) : null);
        row.setClickable(retry);
    }

    private TextView text(String content) {
        TextView view = new TextView(context);
        view.setText(content);
        view.setTextColor(Color.parseColor(CustomConfig.CommonSetting.textColor));
        return view;
    }

    private void retry(int position, ReplyMessage message) {
        // Marking it sending rebinds the row as not clickable, so a second tap cannot start a
        // second upload.
        message.setMsgStatus(2);
        notifyItemChanged(position);
        if (listener != null) {
            listener.onRetrySendingMessage(position, message);
        }
        TaskReplyComposer.upload(message, done -> {
            // The same object is searched again, since the list may have changed during the
            // upload; indexOf gives -1 once it has been removed.
            if (listener != null) listener.onRetrySendingMessage(dataList.indexOf(message), done);
        });
    }

    static class ReplyHolder extends RecyclerView.ViewHolder {
        ReplyHolder(LinearLayout row) {
            super(row);
        }
    }
}
