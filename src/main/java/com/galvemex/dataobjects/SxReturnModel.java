/*
 * Base result type that carries an error message and an RTE string, both inherited by each result
 * model.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxReturnModel implements Serializable {
    public String ErrorMessage;
    public String RTE;
}
