/*
 * Describes one tab: its title, position, the fragment name to show and an optional Bundle of
 * arguments. The Bundle is created lazily the first time a value is put into it. setInternalTabId
 * stores the id in its own field and also copies it into the Bundle under the key "Id".
 */
package com.galvemex.dataobjects;

import android.os.Bundle;

import java.io.Serializable;

public class SxTabItem implements Serializable {
    String fragmentName;
    String tabTitle;
    int position;
    Bundle args;
    Integer internalTabId;

    public SxTabItem(String TabTitle, int Position, Bundle Args, String FragmentName) {
        this.tabTitle = TabTitle;
        this.position = Position;
        this.args = Args;
        this.fragmentName = FragmentName;
    }

    /**
     * Leaves args null; putArgsBoolean or setInternalTabId creates the Bundle on first use.
     */
    public SxTabItem(String TabTitle, int Position, String FragmentName) {
        this.tabTitle = TabTitle;
        this.position = Position;
        this.args = null;
        this.fragmentName = FragmentName;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public int getPosition() {
        return position;
    }

    public Bundle getArgs() {
        return args;
    }

    public void setArgs(Bundle NewArgs) {
        this.args = NewArgs;
    }

    public Integer getInternalTabId() {
        return internalTabId;
    }

    /**
     * Value is unboxed for putBoolean, so passing null throws NullPointerException. For example,
     * putArgsBoolean("ViewOnly", true) on a tab whose args are null creates a new Bundle holding
     * ViewOnly=true.
     */
    public void putArgsBoolean(String Name, Boolean Value) {
        if (this.args == null) {
            Bundle b = new Bundle();
            b.putBoolean(Name, Value);
            this.args = b;
        } else {
            args.putBoolean(Name,Value);
        }
    }

    /**
     * InternalTabId must be non-null, because putInt unboxes it. The field is assigned before that
     * point, so a null argument leaves the field set to null and then throws.
     */
    public void setInternalTabId(Integer InternalTabId) {
        this.internalTabId = InternalTabId;
        if (this.args == null) {
            Bundle b = new Bundle();
            b.putInt("Id",InternalTabId);
            this.args = b;
        } else {
            args.putInt("Id",InternalTabId);
        }
    }


}
