/*
 * Holds one row's layout, text view and image view along with the row's position, all set and read
 * through plain accessors that do no checks.
 */
package com.galvemex.dataobjects;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

public class SxViewHolder implements Serializable {
    RelativeLayout itemLayout;
    TextView itemTextView;
    ImageView itemImageView;
    /**
     * Defaults to 0 until setPosition is called.
     */
    int position;

    public void setItemLayout(RelativeLayout itemLayout) {
        this.itemLayout = itemLayout;
    }

    public RelativeLayout getItemLayout() {
        return itemLayout;
    }

    public void setItemTextView(TextView itemTextView) {
        this.itemTextView = itemTextView;
    }

    public void setItemImageView(ImageView itemImageView) {
        this.itemImageView = itemImageView;
    }

    public TextView getItemTextView() {
        return itemTextView;
    }

    public ImageView getItemImageView() {
        return itemImageView;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

}
