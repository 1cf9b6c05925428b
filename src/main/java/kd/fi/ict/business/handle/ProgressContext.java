/*
 * In-memory store of per-task progress values kept in one map keyed by task id and field name.
 * Setters store under the composed key, and getters return a default when nothing is stored:
 * false, 0 or an empty string. Every accessor takes a task id argument, and callers such as
 * AbstractReconciliation pass getTaskId() back in.
 */
package kd.fi.ict.business.handle;

import java.util.HashMap;
import java.util.Map;

/**
 * 后台任务进度：按任务id记录进度、提示与状态
 */
public class ProgressContext {

    private final String taskId;
    private final Map<String, Object> values = new HashMap<>();

    public ProgressContext(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    private ProgressContext put(String taskId, String key, Object value) {
        // A task id "t1" and key "cancel" are stored under "t1_cancel".
        values.put(taskId + "_" + key, value);
        return this;
    }

    private Object get(String taskId, String key, Object defaultValue) {
        return values.getOrDefault(taskId + "_" + key, defaultValue);
    }

    public boolean isCancel(String taskId) {
        // The cast assumes a Boolean was stored under this key, or it throws ClassCastException.
        // The false default applies until something stores a value.
        return (Boolean) get(taskId, "cancel", false);
    }

    public int getWrapProgress(String taskId) {
        // The cast assumes an Integer, which setWrapProgress always stores.
        return (Integer) get(taskId, "wrapprogress", 0);
    }

    public void setWrapProgress(String taskId, int progress) {
        put(taskId, "wrapprogress", progress);
    }

    public int getWrapSingleProgress(String taskId) {
        return (Integer) get(taskId, "wrapsingleprogress", 0);
    }

    public void setWrapSingleProgress(String taskId, int progress) {
        put(taskId, "wrapsingleprogress", progress);
    }

    public String getWrapProgressTip(String taskId) {
        return (String) get(taskId, "wrapprogresstip", "");
    }

    public void setWrapProgressTip(String taskId, String tip) {
        put(taskId, "wrapprogresstip", tip);
    }

    public ProgressContext setAllProgress(String taskId, int progress) {
        // Returns this, so calls can be chained.
        return put(taskId, "allprogress", progress);
    }

    public ProgressContext setAllProgressTip(String taskId, String tip) {
        return put(taskId, "allprogresstip", tip);
    }

    public ProgressContext setFinished(String taskId, boolean finished) {
        return put(taskId, "finished", finished);
    }

    public ProgressContext setCompleted(String taskId, boolean completed) {
        return put(taskId, "completed", completed);
    }
}
