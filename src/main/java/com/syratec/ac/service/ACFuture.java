package com.syratec.ac.service;

import com.syratec.ac.util.LogUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper object for handling future tasks
 */
public class ACFuture {
  private Future<?> futureTask = null;
  /**
   * Check if task is done
   * @return boolean true if task is complete
   */
  public boolean isDone() {
    // Throws if constructed with a null task, unlike waitFor which returns early.
    return futureTask.isDone();
  }
  
  /**
   * Wait for future task give the timeout value
   * @param timeoutMs timeout in millisecond, waits without limit if not positive
   */
  public void waitFor(long timeoutMs) {
    try{
      if (futureTask == null) return;
      
      if (timeoutMs <= 0)
        futureTask.get();
      else
        futureTask.get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      LogUtil.logException(e, "ACFuture::waitFor() - Exception: " + e.getMessage()); 
    }
  }
  
  public ACFuture(Future<?> task){
    this.futureTask = task;
  }
}
