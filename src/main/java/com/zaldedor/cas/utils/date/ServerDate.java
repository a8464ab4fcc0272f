/*
 * A Date whose no-argument constructor holds the current server time, which is the device clock
 * plus the stored delta.
 */
package com.zaldedor.cas.utils.date;

import java.util.Date;

public class ServerDate extends Date {

  private static final long serialVersionUID = 671115542817200609L;

  public ServerDate() {
    super(SmopaDate.serverCurrentTimeMillis());
  }

  public ServerDate(long miliseconds) {
    super(miliseconds);
  }
}
