package com.dalmeria.inevent.helper;

import android.widget.EditText;

/**
 * Input masks such as a CPF, "###.###.###-##": each # takes one character of the input.
 */
public class Mask {

    /**
     * Strips dots, dashes, slashes, parentheses and spaces only; any other character is kept and
     * fills a # slot.
     */
    public static String unmask(String text) {
        return text.replaceAll("[.\\-/() ]", "");
    }

    /**
     * Writes the text formatted by the pattern into the field, unless it already shows it.
     */
    public static void mask(String pattern, String text, EditText editText) {
        String raw = unmask(text);
        StringBuilder masked = new StringBuilder();
        int i = 0;
        for (char m : pattern.toCharArray()) {
            // Stops at the end of the input, so literals after the last typed character are not
            // added: "1234" with the CPF pattern gives "123.4". Input beyond the last # is
            // dropped.
            if (i >= raw.length()) {
                break;
            }
            if (m == '#') {
                masked.append(raw.charAt(i++));
            } else {
                masked.append(m);
            }
        }
        String result = masked.toString();
        // Setting the text only when it differs keeps a TextWatcher that calls mask from running
        // again on its own change.
        if (!result.equals(editText.getText().toString())) {
            editText.setText(result);
            editText.setSelection(result.length());
        }
    }
}
