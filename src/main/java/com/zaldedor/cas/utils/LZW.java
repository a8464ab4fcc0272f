package com.zaldedor.cas.utils;

/**
 * Named by SLog when it reports which test classes it loaded.
 */
public class LZW {
}
