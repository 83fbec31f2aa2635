/*
 * Adds no members to SxProcessItem; it only declares Serializable.
 */
package com.elsalix.dataobjects;

import com.galvemex.dataobjects.SxProcessItem;

import java.io.Serializable;

public class ProcessItem extends SxProcessItem implements Serializable
{
}
