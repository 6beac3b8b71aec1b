/*
 * Callable base class that times the subclass's doSomeThing and returns the elapsed milliseconds
 * as the task result.
 */
package com.talrivex.lybus.common;

import java.util.concurrent.Callable;

public abstract class TaskThread implements Callable<Long> {
    private long                  taskRunningTime;
    private long                  taskStartTime;
    @Override
    public Long call() throws Exception {
        taskStartTime = System.currentTimeMillis();
        try {
            doSomeThing();
        } catch (Exception e) {
            System.out.println("Task is interrupted!");
            taskRunningTime = System.currentTimeMillis() - taskStartTime;
        }
        // This line runs whether or not doSomeThing threw: an Exception is printed rather than
        // rethrown, so call still returns the elapsed time.
        taskRunningTime = System.currentTimeMillis() - taskStartTime;
        return taskRunningTime;
    }
        
    public abstract void doSomeThing();
    
}
