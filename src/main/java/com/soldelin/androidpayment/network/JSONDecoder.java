/*
 * Decodes a response body as a single JSON object: a StringDecoder reads the whole stream to text,
 * which is then parsed, and a parse failure becomes a DecodeException.
 */
package com.soldelin.androidpayment.network;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDecoder implements Decodeable<JSONDecoder> {
    private StringDecoder stringDecoder;

    private JSONObject contents;

    @Override
    public JSONDecoder createCopy() {
        // Returns an empty decoder, so each response gets its own text and its own parsed object.
        return new JSONDecoder();
    }

    @Override
    public void decode(InputStream inputStream) throws DecodeException, IOException {
        stringDecoder = new StringDecoder();
        stringDecoder.decode(inputStream);
        try {
            contents = new JSONObject(stringDecoder.getContents());
        } catch (JSONException e) {
            throw new DecodeException();
        }
    }

    @Override
    public String toHumanReadableString() {
        return stringDecoder.toHumanReadableString();
    }

    public JSONObject getContents() {
        return contents;
    }
}
