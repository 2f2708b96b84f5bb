package com.teldevan.jettyconnector.minimaljson;

import com.eclipsesource.json.Location;

/**
 * Represents a JSON parsing error. It contains the location of the error.
 */
public class ParseException extends RuntimeException {

  /**
   * Set once at construction.
   */
  private final Location location;

  /**
   * Only code in this package can create it. The location is appended to the message after " at ".
   */
  ParseException(String message, Location location) {
    super(message + " at " + location);
    this.location = location;
  }

  /**
   * Location where this error occurred.
   */
  public Location getLocation() {
    return location;
  }

  /**
   * @deprecated Use {@link #getLocation()} instead.
   */
  @Deprecated
  public int getOffset() {
    return location.offset;
  }

  /**
   * @deprecated Use {@link #getLocation()} instead.
   */
  @Deprecated
  public int getLine() {
    return location.line;
  }

  /**
   * @deprecated Use {@link #getLocation()} instead.
   */
  @Deprecated
  public int getColumn() {
    return location.column;
  }

}
