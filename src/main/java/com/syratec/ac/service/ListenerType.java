/*
 * Picks the QueueListener subclass that ACServiceHelper.newQueueInstance builds for a tenant.
 */
package com.syratec.ac.service;

public enum ListenerType {
  ACD,
  WEBAGENT,
  ASYNC;
}
