/*
 * Abstract task exception that keeps the TaskContext it was raised in and passes that context's
 * location to TaskException, or null without a context; the transient field is dropped on
 * serialization.
 */
package app.task;

import core.TaskContext;
import core.TaskException;

public abstract class JobError extends TaskException {
    protected transient TaskContext context;

    public JobError(TaskContext taskContext, String message) {
        super(message, taskContext == null ? null : taskContext.getLocation());
        this.context = taskContext;
    }

    public JobError(TaskContext taskContext, String message, Throwable throwable) {
        super(message, taskContext == null ? null : taskContext.getLocation(), throwable);
        this.context = taskContext;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
