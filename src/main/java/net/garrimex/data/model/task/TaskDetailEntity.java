package net.garrimex.data.model.task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A customer-service task as the server answers it. */
public class TaskDetailEntity {
    private final List<String> statusList = new ArrayList<>();
    private String status;
    private long createTime;
    private String content;
    private boolean evaluate;
    private int star;

    public static TaskDetailEntity fromJson(JSONObject json) {
        TaskDetailEntity task = new TaskDetailEntity();
        JSONArray steps = json.optJSONArray("statusList");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            task.statusList.add(steps.optString(i));
        }
        task.status = json.optString("status");
        task.createTime = json.optLong("createTime");
        task.content = json.optString("content");
        task.evaluate = json.optBoolean("evaluate");
        task.star = json.optInt("star");
        return task;
    }

    /** The task's steps, in order; the last one finishes it. */
    public List<String> getStatusList() {
        return statusList;
    }

    public String getStatus() {
        return status;
    }

    /** When the task was made, in milliseconds. */
    public long getCreateTime() {
        return createTime;
    }

    /** The task's text as HTML, which may name images by their address. */
    public String getContent() {
        return content;
    }

    /** Whether the user has rated the service of this task. */
    public boolean isEvaluate() {
        return evaluate;
    }

    public int getStar() {
        return star;
    }
}
