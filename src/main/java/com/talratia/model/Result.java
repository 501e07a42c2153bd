/*
 * Carries either a value or the exception that prevented it; each constructor sets one and leaves
 * the other null.
 */
package com.talratia.model;

public class Result<T> {

  private T value;
  private Exception error;

  public Result(Exception error) {
    this.error = error;
  }

  public Result(T value) {
    this.value = value;
  }

  public Exception getError() {
    return error;
  }

  public T getValue() {
    return value;
  }
}
