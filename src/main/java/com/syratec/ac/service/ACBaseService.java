/*
 * Generic one-method service contract; TaskService implements it with Runnable as the value it
 * runs.
 */
package com.syratec.ac.service;

public interface ACBaseService<T> {
  void execute(T value);
}
