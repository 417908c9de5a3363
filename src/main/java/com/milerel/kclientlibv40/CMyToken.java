package com.milerel.kclientlibv40;

/**
 * Walks the fields of a text separated by a delimiter, in order. Empty fields are returned too, so
 * ";A" gives "" and then "A"; an empty text has no fields.
 */
public class CMyToken {
    private final String text;
    private final String delimiter;
    private int position;

    public CMyToken(String text, String delimiter) {
        this.text = text == null ? "" : text;
        this.delimiter = delimiter;
        // -1 marks that no field is left.
        this.position = this.text.length() == 0 ? -1 : 0;
    }

    public boolean HasTokens() {
        return position >= 0;
    }

    public String GetNextToken() {
        if (position < 0) {
            return "";
        }
        // The delimiter must not be empty: an empty one yields "" over and over without moving.
        int end = text.indexOf(delimiter, position);
        String token;
        if (end < 0) {
            token = text.substring(position);
            position = -1;
        } else {
            token = text.substring(position, end);
            // A trailing delimiter leaves one more empty field: "A;" gives "A" and then "".
            position = end + delimiter.length();
        }
        return token;
    }
}
