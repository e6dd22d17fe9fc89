/*
 * Runs async tasks on one shared ThreadPoolExecutor built by the singleton's constructor. A small
 * TaskQueue makes the pool add threads up to the configured maximum before queueing more, and a
 * rejection handler then pushes overflow straight into the queue. shutdown() stops the pool and
 * discards it.
 */
package com.syratec.ac.service;

import com.syratec.ac.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.renbelio.im.StartupProperties;

/**
 * Default Thread Pool service for handling asynchronous tasks
 */
public final class TaskService implements ACBaseService<Runnable> {
  private static final int MAX_THREADS = StartupProperties.getInstance().getMaxAsyncThreadSize();
  /**
   * Idle time in milliseconds after which threads above the core size end.
   */
  private static final long THREAD_KEEP_ALIVE = 10000;
  private ThreadPoolExecutor service = null;
  
  private TaskService(){
    service = newService();
  }
  
  private static class SingletonHolder {
    public static final TaskService INSTANCE = new TaskService();
  }
  
  public static TaskService getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  @Override
  public void execute(Runnable task) {
    this.service.execute(task);
  }
  
  public void shutdown(){
    try{
      if (service != null){
        service.shutdown();
        // Waits at most 500 ms for running tasks; the field is then nulled, so a second shutdown()
        // does nothing.
        service.awaitTermination(500, TimeUnit.MILLISECONDS);
        service = null;
      }
    } catch (Exception e){
      LogUtil.logException(e, "TaskService::shutdown() - Exception: " + e.getMessage());
    }
  }
  
  private ThreadPoolExecutor newService() {
    // Example: MAX_THREADS 5 gives ceil(2.5) = 3 core threads.
    int corePoolSize = (int)Math.ceil(MAX_THREADS * 0.5);
    ThreadPoolExecutor newService =  new ThreadPoolExecutor(corePoolSize, MAX_THREADS, 
                                    THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS,  new TaskQueue(), new DefaultThreadFactory());
    
    // on rejection, block until the task can be queued
    newService.setRejectedExecutionHandler(new RejectedExecutionHandler(){
      @Override
      public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
          if (!executor.isShutdown()) { 
            // put() bypasses the size check in offer, so overflow still queues once all
            // MAX_THREADS are busy; after shutdown the task is dropped.
            executor.getQueue().put(r);
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });
    
    return newService; 
  }
  
  /**
   * TaskQueue that refuses offers once it holds more than one task, so the pool grows new threads first
   */
  private class TaskQueue extends LinkedBlockingQueue<Runnable> {
    private static final long serialVersionUID = 1L;
    
    @Override
    public boolean offer(Runnable task){
      // Accepts while 0 or 1 tasks are held, so offers fill the queue to at most 2; a refusal
      // makes the executor start a non-core thread or call the rejection handler.
      if(this.size() <= 1)
        return super.offer(task);
      else
        return false;
    }
  }
  
  private class DefaultThreadFactory implements ThreadFactory {
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    
    DefaultThreadFactory(){
      SecurityManager s = System.getSecurityManager();
      group = (s != null)? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
      namePrefix = "ASYNC_SVC_";
    }
    
    @Override
    public Thread newThread(Runnable r) {
      StringBuilder threadName = new StringBuilder(namePrefix);
      threadName.append(threadNumber.getAndIncrement());
      // Example with MAX_THREADS 4: after ASYNC_SVC_4 the counter reads 5 and resets to 1, so
      // names cycle from 1 to 4.
      threadNumber.compareAndSet(MAX_THREADS + 1, 1);  // in case we go pass the limit and we reset it back
      Thread newThread = new Thread(group, r, threadName.toString(), 0);
      // New threads are forced non-daemon with normal priority, whatever the creating thread's
      // settings.
      if(newThread.isDaemon() != false) newThread.setDaemon(false);
      if(newThread.getPriority() != Thread.NORM_PRIORITY) newThread.setPriority(Thread.NORM_PRIORITY);
      return newThread;
    }
  }  // end of DefaultThreadFactory
}
