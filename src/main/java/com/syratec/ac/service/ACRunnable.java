/*
 * Base Runnable that carries a tenant id and message text for subclasses to read in run().
 */
package com.syratec.ac.service;

/**
 * Base wrapper class for Runnable task
 */
public abstract class ACRunnable implements Runnable {
  protected Long tenantId;
  protected String message = null;

  public ACRunnable(Long tenantId, String message) {
    this.tenantId = tenantId;
    this.message = message;
  }

  public Long getTenantId() {
    return tenantId;
  }
}
