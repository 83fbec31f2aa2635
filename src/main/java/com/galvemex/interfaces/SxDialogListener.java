package com.galvemex.interfaces;

/**
 * Indicates if the user has selected an option from a yes/no dialogue.
 */
public interface SxDialogListener {
    /**
     * Indicates if the user selected Yes
     * @param tag The tag which was set when the dialog was originally instantiated. This field allows you to identify which alert dialog this response relates to.
     */
    void DialogPositiveButtonPressed(String tag);

    /**
     * Indicates if the user selected No
     * @param tag The tag which was set when the dialog was originally instantiated. This field allows you to identify which alert dialog this response relates to.
     */
    void DialogNegativeButtonPressed(String tag);
}
