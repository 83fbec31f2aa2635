/*
 * Callback for a list prompt's OK button, with chosen item and tag.
 */
package com.galvemex.interfaces;

public interface SxListPromptListener {
    void ListPromptOkPressed(Object item, String tag);
}
