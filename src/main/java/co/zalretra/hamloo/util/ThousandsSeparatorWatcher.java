/*
 * Reformats a numeric EditText after each edit: it strips commas, puts them back every three
 * integer digits and moves the cursor to the end. The watcher detaches itself while it rewrites
 * the text, so its own setText calls don't run afterTextChanged again, and reattaches itself
 * afterward, even when an exception is thrown.
 */
package co.zalretra.hamloo.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

public class ThousandsSeparatorWatcher implements TextWatcher {

    EditText editText;

    public ThousandsSeparatorWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            editText.removeTextChangedListener(this);

            String v = editText.getText().toString();

            if (v != null && !v.equals("")) {

                // A leading "." becomes "0.".
                if (v.startsWith(".")) {
                    editText.setText("0.");
                }

                // A leading zero not followed by "." clears the field, so "05" becomes "".
                if (v.startsWith("0") && !v.startsWith("0.")) {
                    editText.setText("");
                }

                String str = editText.getText().toString().replaceAll(",", "");

                if (!str.equals(""))
                    editText.setText(ThousandsSeparatorWatcher.addThousandsSeparators(str));

                // The cursor is moved to the end because setText would otherwise leave it at the
                // start.
                editText.setSelection(editText.getText().toString().length());
            }

            editText.addTextChangedListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            editText.addTextChangedListener(this);
        }
    }

    /**
     * The value must be non-empty, since charAt(length - 1) throws on "". For example,
     * "1234567.89" gives "1,234,567.89". A trailing dot is kept: "1234." is a single token, the
     * dot is set aside and the result is "1,234.".
     */
    public static String addThousandsSeparators(String value) {
        String str = "";

        StringTokenizer tok = new StringTokenizer(value, ".");
        String fractionalPart = "";

        if (tok.countTokens() > 1) {
            value = tok.nextToken();
            fractionalPart = tok.nextToken();
        }

        int index = value.length() - 1;

        int comaDigitCount = 0;

        if (value.charAt(value.length() - 1) == '.') {
            index--;
            str = ".";
        }

        for (; index >= 0; index--) {
            if (comaDigitCount == 3) {
                str = "," + str;
                comaDigitCount = 0;
            }

            str = value.charAt(index) + str;
            comaDigitCount++;
        }

        if (fractionalPart.length() > 0) {
            str = str + "." + fractionalPart;
        }

        return str;
    }
}
