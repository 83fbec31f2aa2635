/*
 * Serializable callback that receives a service call's result and its call id.
 */
package com.galvemex.interfaces;

import java.io.Serializable;

public interface SxServiceListener extends Serializable{
    void getResult(Object result, String callId);

}
