/*
 * Reads a whole stream into one String, line by line, for plain-text bodies and as the first step
 * of JSONDecoder.
 */
package com.soldelin.androidpayment.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringDecoder implements Decodeable<StringDecoder> {

    private String contents;

    @Override
    public StringDecoder createCopy() {
        return new StringDecoder();
    }

    @Override
    public void decode(InputStream inputStream) throws DecodeException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            // readLine drops line endings, so each line gets "\n" back; the input "a\r\nb" becomes
            // "a\nb\n", and an empty stream gives "".
            total.append(line + "\n");
        }
        contents = total.toString();
    }

    public String getContents() {
        return contents;
    }

    @Override
    public String toHumanReadableString() {
        return contents;
    }
}
