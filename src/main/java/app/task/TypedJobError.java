/*
 * Adds a task type and a Class to a JobError; it has no constructor taking a cause.
 */
package app.task;

import core.TaskContext;
import core.TaskType;

public class TypedJobError extends JobError {
    protected final TaskType job;
    protected final Class<?> type;

    public TypedJobError(TaskContext taskContext, String message, TaskType job, Class<?> type) {
        super(taskContext, message);
        this.job = job;
        this.type = type;
    }
}
