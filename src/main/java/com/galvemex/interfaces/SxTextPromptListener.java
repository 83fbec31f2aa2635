/*
 * Callback receiving the entered text and tag when OK is pressed.
 */
package com.galvemex.interfaces;

public interface SxTextPromptListener {
    void TextPromptOkPressed(String value, String tag);
}
