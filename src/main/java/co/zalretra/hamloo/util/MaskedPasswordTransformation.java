/*
 * Password transformation that shows every character as '*' while keeping the real text's length.
 * getInstance lazily creates one shared instance and returns it on every later call.
 * getTransformation wraps the field's text in a view-only sequence whose charAt always returns
 * '*', so the displayed text is masked but the underlying text is unchanged.
 */
package co.zalretra.hamloo.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskedPasswordTransformation extends PasswordTransformationMethod {

    private static MaskedPasswordTransformation INSTANCE = null;

    private MaskedPasswordTransformation(){}

    public static MaskedPasswordTransformation getInstance(){

        if(INSTANCE == null){
            INSTANCE = new MaskedPasswordTransformation();
        }

        return INSTANCE;
    }

    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        return new MaskedCharSequence(charSequence);
    }

    private class MaskedCharSequence implements CharSequence {

        private CharSequence text;

        public MaskedCharSequence(CharSequence charSequence){
            this.text = charSequence;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            // Length is read from the wrapped text on each call, so the mask grows and shrinks
            // with later edits to a mutable sequence.
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }
    }
}
