/*
 * Re-exports the date package's DateUtils here without adding any members.
 */
package com.zaldedor.cas.utils;

public class DateUtils extends com.zaldedor.cas.utils.date.DateUtils {
}
