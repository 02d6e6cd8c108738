// Stand-in for the masked EditText library (not served here). The layout gives the mask in the
// app's "mask" attribute: '#' is a place for one digit, every other character is shown as it is.
// Unfilled places show '_', and getRawText() gives only the digits typed into the places.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaskedEditText extends AppCompatEditText {
    private static final char PLACE = '#';
    private static final char EMPTY = '_';

    private final String mask;
    private String rawText = "";
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        int maskAttr = context.getResources().getIdentifier("mask", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{maskAttr});
        String given = a.getString(0);
        a.recycle();
        mask = given == null ? "" : given;

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                formatting = true;
                rawText = extractRaw(s.toString());
                // The input type's own filter would drop the mask's characters.
                InputFilter[] filters = s.getFilters();
                s.setFilters(new InputFilter[0]);
                s.replace(0, s.length(), format(rawText));
                s.setFilters(filters);
                setSelection(cursorAfter(rawText.length()));
                formatting = false;
            }
        });
        setText("");
    }

    public String getRawText() {
        return rawText;
    }

    /**
     * The digits of text that are not the mask's own characters, in order, as many as it has places.
     */
    private String extractRaw(String text) {
        String literals = mask.replace(String.valueOf(PLACE), "");
        int places = mask.length() - literals.length();
        StringBuilder raw = new StringBuilder();
        int literal = 0;
        for (char c : text.toCharArray()) {
            if (c == EMPTY) {
                continue;
            }
            if (literal < literals.length() && c == literals.charAt(literal)) {
                literal++;
            } else if (Character.isDigit(c) && raw.length() < places) {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    private String format(String raw) {
        StringBuilder shown = new StringBuilder();
        int next = 0;
        for (char m : mask.toCharArray()) {
            if (m != PLACE) {
                shown.append(m);
            } else {
                shown.append(next < raw.length() ? raw.charAt(next++) : EMPTY);
            }
        }
        return shown.toString();
    }

    /**
     * The position just after the filled places, or at the first place when none is filled.
     */
    private int cursorAfter(int filled) {
        int seen = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == PLACE) {
                if (seen == filled) {
                    return i;
                }
                seen++;
            }
        }
        return mask.length();
    }
}
