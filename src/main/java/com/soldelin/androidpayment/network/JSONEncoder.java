/*
 * Writes a map as one JSON object in UTF-8 bytes, for use as a request body encoder.
 */
package com.soldelin.androidpayment.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONEncoder implements Encodeable<JSONEncoder> {
    private HashMap<String, Object> contents;

    public JSONEncoder(HashMap<String, Object> contents) {
        this.contents = contents;
    }

    @Override
    public JSONEncoder createCopy() {
        // The copy holds the same map reference, so changes made to the map after setup still
        // reach the encoded body.
        return new JSONEncoder(contents);
    }

    @Override
    public void encode(OutputStream outputStream) throws EncodeException, IOException {
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException from put becomes an EncodeException, and in that case nothing is
            // written to the stream.
            for (String key : contents.keySet()) {
                jsonObject.put(key, contents.get(key));
            }
            outputStream.write(jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new EncodeException();
        }
    }
}
