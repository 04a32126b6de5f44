/*
 * Callback contract: implementers supply stopService and mediaProjection, two no-argument void
 * methods.
 */
package com.eltetia.dynaConnect.service;

public interface MediaProjectionListener {
    public void stopService();
    public void mediaProjection();
}
