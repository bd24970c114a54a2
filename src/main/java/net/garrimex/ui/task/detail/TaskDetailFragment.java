/*
 * Shows one task's detail screen: a progress step line, the task's creation time and rich-text
 * content, a list of replies, and a rating panel that appears once the task reaches the last step
 * in its status list. getBundleBeforeDataPrepared reads the task code from the arguments.
 * initEventAndData binds and styles the views and then asks the presenter for the content.
 * refreshTaskContent fills the views from a task entity and a reply list. Replies written in
 * TaskReplyComposer and retries tapped in the reply list both go through onUserReply, which
 * updates a listed message or appends a new one, and passes status-1 messages on to the presenter.
 */
package net.garrimex.ui.task.detail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.garrimex.common.CustomConfig;
import net.garrimex.core.ui.BaseFragment;
import net.garrimex.core.util.bus.EventBus;
import net.garrimex.core.util.permission.GarriMexPermissions;
import net.garrimex.data.attachment.AttachmentPicker;
import net.garrimex.data.event.SearchViewVisibilityChangeEvent;
import net.garrimex.data.event.UpdateTitleEvent;
import net.garrimex.data.logic.TaskDetailPresenter;
import net.garrimex.data.model.task.ReplyMessage;
import net.garrimex.data.model.task.TaskDetailEntity;
import net.garrimex.ui.adapter.task.detail.TaskReplyListAdapter;
import net.garrimex.ui.widget.GarriMexButton;
import net.garrimex.ui.widget.GarriMexRatingBar;
import net.garrimex.ui.widget.StepView;
import net.garrimex.utils.DateFormatUtil;
import net.garrimex.utils.FastClickValidator;
import net.garrimex.utils.ResResolver;
import net.garrimex.utils.RichTextSlicer;
import net.garrimex.utils.Styles;
import net.garrimex.utils.UploadFileHelper;

/**
 * Listens to its own two buttons, to retry taps from the reply adapter and to replies from the
 * composer; all of these end in onUserReply or a presenter call.
 */
public class TaskDetailFragment extends BaseFragment<TaskDetailPresenter>
        implements View.OnClickListener, TaskReplyListAdapter.OnReplyEventListener, TaskReplyComposer.OnUserReplyListener {

    private TaskReplyListAdapter   replyListAdapter;
    /**
     * Empty when the arguments carry no "task_code"; it is still passed unchanged to every
     * presenter call.
     */
    private String                 taskCode;
    private TextView               tvTaskTime;
    private LinearLayout           llTaskContent;
    private ViewGroup              rlEvaluateInvite;
    private ViewGroup              llEvaluateResult;
    private GarriMexButton           btnReply;
    private StepView               stepView;
    private TaskReplyComposer      replyComposer;
    private GarriMexRatingBar        ratingBar, ratingResult;
    private FrameLayout            flEvaluateContainer;

    public static TaskDetailFragment newInstance(Bundle args) {
        TaskDetailFragment fragment = new TaskDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the host's search view before this screen is shown, and keeps the task code used for
     * the content request and for reply and rating submissions.
     */
    @Override protected void getBundleBeforeDataPrepared(Bundle bundle) {
        EventBus.getDefault().post(new SearchViewVisibilityChangeEvent(false));
        taskCode = bundle.getString("task_code", "");
    }

    @Override public void onResume() {
        super.onResume();
        // Posted on every resume, so the title is set again each time this screen returns to the
        // front.
        EventBus.getDefault().post(new UpdateTitleEvent(1, null, ResResolver.getString("garrimex_my_task")));
    }

    @Override protected void initEventAndData(View rootView) {
        replyComposer = new TaskReplyComposer();

        RelativeLayout rlStatus = get("garrimex_rl_status"); //流程线
        TextView tvStatusTitle = get("garrimex_tv_status_title");
        stepView = get("garrimex_step_view");

        flEvaluateContainer = get("garrimex_fl_container");
        flEvaluateContainer.setBackgroundColor(Styles.getColorWithAlpha(CustomConfig.CommonSetting.upperBackgroundColor,
                CustomConfig.CommonSetting.upperBackgroundAlpha));

        rlEvaluateInvite = get("garrimex_rl_evaluate");
        TextView tvInviteRate = get("garrimex_tv_invite_rate");  //请给出您对本次客服的评价
        Styles.reRenderTextView(tvInviteRate, CustomConfig.InitSetting.csInviteEvaluate);
        ratingBar = get("garrimex_rating_bar");  //评价评分
        GarriMexButton tvRate = get("garrimex_tv_rate");   //提交评价
        tvRate.useSmallSize().setText(ResResolver.getString("garrimex_submit"));
        tvRate.setOnClickListener(this);
        llEvaluateResult = get("garrimex_ll_evaluate");
        ratingResult = get("garrimex_rate_result");

        //回复
        RelativeLayout rlReply = get("garrimex_rl_reply");
        TextView tvReplyTitle = get("garrimex_tv_reply_title");
        RecyclerView rvReply = get("garrimex_rv_reply");
        btnReply = get("garrimex_btn_reply");
        RelativeLayout rlTask = get("garrimex_rl_task");
        //任务内容
        TextView tvTaskTitle = get("garrimex_tv_task_title");  //任务内容
        tvTaskTime = get("garrimex_tv_task_time");   //时间
        llTaskContent = get("garrimex_ll_task_content");   //任务内容

        int upperBackgroundColor = Styles.getColorWithAlpha(CustomConfig.CommonSetting.upperBackgroundColor, CustomConfig.CommonSetting.upperBackgroundAlpha);
        rlStatus.setBackground(Styles.getDrawable(upperBackgroundColor, 0));
        rlReply.setBackground(Styles.getDrawable(upperBackgroundColor, 0));
        rlTask.setBackground(Styles.getDrawable(upperBackgroundColor, 0));
        int textColor = Color.parseColor(CustomConfig.CommonSetting.textColor);
        Styles.reRenderTextView(tvStatusTitle, ResResolver.getString("garrimex_task_status"), textColor);
        Styles.reRenderTextView(tvReplyTitle, ResResolver.getString("garrimex_reply_content"), textColor);
        Styles.reRenderTextView(tvTaskTitle, ResResolver.getString("garrimex_task_content"), textColor);


        // Vertical scrolling is switched off so the list never scrolls by itself; reverse layout
        // places item 0 at the bottom and later items above it.
        LinearLayoutManager mLinearLayout = new LinearLayoutManager(getContext()) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        };
        mLinearLayout.setReverseLayout(true);
        rvReply.setLayoutManager(mLinearLayout);
        replyListAdapter = new TaskReplyListAdapter(getContext(), this);
        replyListAdapter.setOnReplyEventListener(this);
        rvReply.setAdapter(replyListAdapter);

        btnReply.useSmallSize().setText(ResResolver.getString("garrimex_reply"));
        btnReply.setOnClickListener(this);
        // Requested last, after the step view and reply adapter exist, because refreshTaskContent
        // uses both.
        mPresenter.requestTaskContent(taskCode);
    }

    @Override protected int getLayout() {
        return ResResolver.getLayoutId("garrimex_fra_task_detail");
    }

    /**
     * The reply button is hidden and the rating panel shown only when the current status is the
     * last one in the status list. For example, statuses [a, b, c] with status c give step 3 of 3.
     * Each call appends the content view to llTaskContent and hands the whole reply list to the
     * adapter.
     */
    public void refreshTaskContent(TaskDetailEntity taskDetail, List<ReplyMessage> taskReplyList) {
        stepView.update(taskDetail.getStatusList(), taskDetail.getStatus(), CustomConfig.CommonSetting.interactElementTextColor);
        btnReply.setVisibility(stepView.isFinished() ? View.GONE : View.VISIBLE);
        if (stepView.isFinished()) {
            updateRatingStatus(taskDetail.isEvaluate(), taskDetail.getStar());
        }
        Styles.reRenderTextView(tvTaskTime, DateFormatUtil.dateFormat(taskDetail.getCreateTime(), null));
        View contentView = RichTextSlicer.getRichTextView(getContext(), this, taskDetail.getContent());
        llTaskContent.addView(contentView);
        replyListAdapter.update(taskReplyList);
    }

    /**
     * A status-2 message is removed from its row first because onUserReply appends status-2
     * messages, so the retried message comes back as one new row instead of two.
     */
    @Override public void onRetrySendingMessage(int position, ReplyMessage message) {
        if (message.getMsgStatus() == 2) {
            replyListAdapter.remove(position);
        }
        onUserReply(message);
    }

    @Override public void onClick(View v) {
        // Both buttons are gated by FastClickValidator with 0.5, so a tap it rejects triggers
        // nothing.
        if (FastClickValidator.validate(0.5f)) {
            if (v.getId() == ResResolver.getViewId("garrimex_btn_reply")) {
                replyComposer.showReplyComposer(this, getContext());
                replyComposer.setOnUserReplyListener(this);
            }
            if (v.getId() == ResResolver.getViewId("garrimex_tv_rate") && ratingBar != null) {
                // Sends whatever grade the bar shows; updateRatingStatus presets it to 5, so a bar
                // the user has not touched submits 5.
                mPresenter.onUserEvaluate(taskCode, ratingBar.getSelectGrade());
            }
        }
    }

    @Override public void onUserReply(ReplyMessage message) {
        // For types 2, 3 and 4, a status other than 2 means the message is already listed and only
        // its row changes; status 2, and every other type, appends the message as a new row.
        if (message.getMsgType() == 2 || message.getMsgType() == 3 || message.getMsgType() == 4) {
            if (message.getMsgStatus() != 2) {
                // update the status of the already listed message
                List<ReplyMessage> replyList = replyListAdapter.getDataList();
                // Searched from the end, so among equal time stamps the last listed match is
                // changed; status 1 is kept and any other status becomes 3. For example, status 4
                // for the item at index 6 sets that item to 3 and refreshes row 6 only. If no time
                // stamp matches, the list stays as it is.
                for (int i = replyList.size() - 1; i >= 0; i--) {
                    ReplyMessage locMsg = replyList.get(i);
                    if (locMsg.getTimeStamp() == message.getTimeStamp()) {
                        locMsg.setMsgStatus(message.getMsgStatus() == 1 ? 1 : 3);
                        replyListAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            } else {
                replyListAdapter.update(message);
            }
        } else {
            replyListAdapter.update(message);
        }
        // Only status 1 is sent to the presenter, whichever branch ran above; other statuses only
        // change the list.
        if (message.getMsgStatus() == 1) {
            mPresenter.onUserReply(taskCode, message.getContent(), message.getReplyFormat());
        }
    }

    /**
     * invited comes from the entity's evaluate flag. When true, the invite is hidden and the
     * stored star count is shown. When false, the invite is shown with the bar preset to five
     * stars. The null checks let this run before initEventAndData has bound the views.
     */
    public void updateRatingStatus(boolean invited, int starRate) {
        if (flEvaluateContainer != null) {
            flEvaluateContainer.setVisibility(View.VISIBLE);
        }
        if (rlEvaluateInvite != null) {
            rlEvaluateInvite.setVisibility(invited ? View.GONE : View.VISIBLE);
        }
        if (llEvaluateResult != null) {
            llEvaluateResult.setVisibility(invited ? View.VISIBLE : View.GONE);
        }
        if (invited) {
            if (ratingResult != null) {
                ratingResult.setCurrGrade(starRate);
            }
        } else if (ratingBar != null) {
            ratingBar.setCurrGrade(5);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The upload helper is a shared instance, so its listener is cleared when this fragment is
        // destroyed.
        UploadFileHelper.INSTANCE.setOnUploadFileListener(null);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to the shared permission helper, and the request code is not passed on.
        GarriMexPermissions.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also handed to the attachment picker, along with its request
        // and result codes.
        AttachmentPicker.INSTANCE.onAttachmentRequestResult(requestCode, resultCode, data);
    }
}
