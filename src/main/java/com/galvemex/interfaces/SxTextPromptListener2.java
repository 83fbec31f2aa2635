/*
 * Callback receiving two entered values and the tag on OK press.
 */
package com.galvemex.interfaces;

public interface SxTextPromptListener2 {
    void TextPrompt2OkPressed(String value1, String value2, String tag);
}
