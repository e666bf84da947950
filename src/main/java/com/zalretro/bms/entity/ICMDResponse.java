/*
 * Callback that receives a finished command together with its integer execution result code.
 */
package com.zalretro.bms.entity;

public interface ICMDResponse {
    public void response(BMSCommandEntity mCMD, int cmdExecCODE);
}
