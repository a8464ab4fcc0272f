/*
 * Declares a class with no fields or methods, so it holds no state and does no work.
 */
package com.zaldedor.cas.synchronization.service;

public class ServiceActionHandler {

}
