/*
 * Runs one HTTP request on a background thread, writing an optional body through an Encodeable and
 * reading an optional response through a Decodeable, then reports to a delegate on the main
 * thread. start wraps the request in an AsyncTask: doInBackground calls performAction, which
 * stores its outcome in the notify fields, and onPostExecute calls notifyResult, which reads them.
 * Headers, method, expected status, encoder, decoder and delegate must be set before start, and
 * the delegate is called with no null check. performAction clears the outcome fields first, so one
 * instance can run again. Each exception type thrown during the exchange maps to one IGHTTPError
 * kind.
 */
package com.soldelin.androidpayment.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class IGHTTPRequest<Encoder extends Encodeable<Encoder>, Decoder extends Decodeable<Decoder>> {
    /**
     * Failure kinds passed to the delegate: NoConnection for IOException, EncodeContents and
     * DecodeContents for codec failures, InvalidStatusCode for a status other than the expected
     * one, and Unknown for anything else.
     */
    public enum IGHTTPError {
        Unknown, NoConnection, EncodeContents, InvalidStatusCode, DecodeContents
    }

    public enum IGHTTPMethod {
        GET("GET"),
        PUT("PUT"),
        POST("POST");

        private String encodedRepresentation;

        IGHTTPMethod(String encodedRepresentation) {
            this.encodedRepresentation = encodedRepresentation;
        }

        @Override
        public String toString() {
            // Returns the verb string that performAction passes to setRequestMethod.
            return encodedRepresentation;
        }
    }

    /**
     * Compared with equals against the received code; with the default of 200, a 201 reply fails
     * as InvalidStatusCode unless the caller changes this value.
     */
    private Integer expectedStatusCode = HttpURLConnection.HTTP_OK;

    private IGHTTPMethod httpMethod = IGHTTPMethod.GET;

    private IGHTTPRequestDelegate<Decoder> delegate;

    private Encoder bodyEncoder;

    private Decoder responseDecoder;

    private URL url;

    private HttpURLConnection connection;

    private InputStream inputStream;

    private OutputStream outputStream;

    /**
     * Maps header name to value; putting the same name twice keeps only the last value, and the
     * HashMap gives no fixed order when headers are applied or logged.
     */
    private HashMap<String, String> requestProperties;

    /**
     * The outcome fields are written on the background thread by performAction and read on the
     * main thread by notifyResult; a non-null notifyError means failure.
     */
    private IGHTTPError notifyError;

    private Decoder notifyReturnObject;

    private String errorMsg;

    /**
     * Holds the received code once getResponseCode returns; an IOException before that point
     * leaves it null in the failure callback.
     */
    private Integer notifyStatusCode;

    public IGHTTPRequest(URL url) {
        this.url = url;
        requestProperties = new HashMap<String, String>();
    }


    public void start() {
        AsyncTask<IGHTTPRequest, Void, Void> task = new AsyncTask<IGHTTPRequest, Void, Void>() {

            private IGHTTPRequest request;

            @Override
            protected Void doInBackground(IGHTTPRequest... params) {
                // Keeps the request so that onPostExecute, which runs on the main thread after
                // this returns, can call notifyResult on it.
                request = params[0];
                request.performAction();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                request.notifyResult();
            }
        };
        task.execute(this);
    }

    public void performAction() {
        // Logging comes first and encodes the body once by itself, so bodyEncoder must give the
        // same output each time it is encoded.
        printRequest();

        notifyError = null;
        notifyReturnObject = null;
        notifyStatusCode = null;
        errorMsg = null;
        connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(getHttpMethod().toString());
            setConnectionRequestHeaders();
            setConnectionConfiguration();

            // The body must be written before getResponseCode, which sends the request and reads
            // the reply.
            if (bodyEncoder != null) {
                encodeBody();
            }

            Integer receivedResponseCode = connection.getResponseCode();
            // Stored before the check so that an InvalidStatusCode failure reports the code
            // actually received, for example 404 when 200 was expected.
            notifyStatusCode = receivedResponseCode;

            if (!expectedStatusCode.equals(receivedResponseCode)) {
                // The error body, if the server sent one, is read before throwing, so it is logged
                // and available from getErrorMsg.
                decodeErrorMessage();
                // If reading the error body throws an IOException, that catch runs instead and the
                // failure is reported as NoConnection rather than InvalidStatusCode.
                throw new UnexpectedResponseCodeException();
            }

            Decoder objectDecoder = null;
            // Without a response decoder the body is not read, and a successful delegate call
            // receives null.
            if (responseDecoder != null) {
                objectDecoder = decodeResponse();
            }
            notifyReturnObject = objectDecoder;
            printResponse();

        } catch (IOException e) {
            e.printStackTrace();
            notifyError = IGHTTPError.NoConnection;
            printException(e);
            return;
        } catch (Encodeable.EncodeException e) {
            e.printStackTrace();
            notifyError = IGHTTPError.EncodeContents;
            printException(e);
            return;
        } catch (UnexpectedResponseCodeException e) {
            e.printStackTrace();
            notifyError = IGHTTPError.InvalidStatusCode;
            printException(e);
            return;
        } catch (Decodeable.DecodeException e) {
            e.printStackTrace();
            notifyError = IGHTTPError.DecodeContents;
            printException(e);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            notifyError = IGHTTPError.Unknown;
            printException(e);
            return;
        } finally {
            close();
        }
    }

    private void printRequest() {
        // Print request URL
        Log.d("IGHTTPRequest[URL]", url.toString());

        // Print request headers
        Set<String> headerFields = requestProperties.keySet();
        for (String headerField : headerFields) {
            String headerValue = requestProperties.get(headerField);
            Log.d("IGHTTPRequest[HEADER]", String.format("%s > %s", headerField, headerValue));
        }

        // Print request body
        if (bodyEncoder != null) {
            // A throwaway buffer used only for the log; the bytes actually sent come from a copy
            // made in encodeBody.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                bodyEncoder.encode(byteArrayOutputStream);
                String body = byteArrayOutputStream.toString("UTF-8");
                Log.d("IGHTTPRequest[BODY]", body);
            } catch (Encodeable.EncodeException e) {
                Log.d("IGHTTPRequest[BODY]", "Can not write body");
            } catch (IOException e) {
                Log.d("IGHTTPRequest[BODY]", "Can not write body");
            }
        } else {
            Log.d("IGHTTPRequest[BODY]", "EMPTY");
        }
    }

    private void printException(Exception e) {
        if (errorMsg != null) {
            Log.d("IGHTTPRequest[ERRORMSG]", errorMsg);
        }
    }

    private void printResponse() {
        if (notifyReturnObject != null) {
            String toHumanReadableString = notifyReturnObject.toHumanReadableString();
            Log.d("IGHTTPRequest[RESPONSE]", toHumanReadableString);
        }
    }

    public void setConnectionRequestHeaders() {
        Set<String> keys = requestProperties.keySet();
        for (String key : keys) {
            String value = requestProperties.get(key);
            connection.setRequestProperty(key, value);
        }
    }

    public void setConnectionConfiguration() {
        // Output is enabled only when there is a body to send; input is always enabled so the
        // reply can be read.
        connection.setDoOutput(bodyEncoder != null);
        connection.setDoInput(true);
    }

    public void encodeBody() throws Encodeable.EncodeException, IOException {
        outputStream = connection.getOutputStream();
        // Encodes from a fresh copy, so the configured bodyEncoder is left as it was for later
        // runs.
        Encoder encoder = bodyEncoder.createCopy();
        encoder.encode(outputStream);
    }

    public void decodeErrorMessage() throws Decodeable.DecodeException, IOException {
        // A response without an error body has no error stream and leaves no message.
        if (connection.getErrorStream() == null) {
            return;
        }
        // The error body is read as plain text whatever its content type, and it is stored in
        // errorMsg for printException and getErrorMsg.
        StringDecoder stringDecoder = new StringDecoder();
        stringDecoder.decode(connection.getErrorStream());
        errorMsg = stringDecoder.getContents();
    }

    public Decoder decodeResponse() throws Decodeable.DecodeException, IOException {
        inputStream = connection.getInputStream();
        // A fresh decoder per response keeps responseDecoder as a template only; the delegate
        // receives the copy.
        Decoder objectDecoder = responseDecoder.createCopy();
        objectDecoder.decode(inputStream);
        return objectDecoder;
    }

    public void close() {
        // Each null check skips a part that was never opened, for example the output stream of a
        // request with no body.
        if (outputStream != null) {
            closeOutputStream();
        }
        if (inputStream != null) {
            closeInputStream();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void closeOutputStream() {
        // Errors while closing are swallowed, so close still goes on to the input stream and the
        // disconnect.
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
        }
    }

    public void closeInputStream() {
        try {
            inputStream.close();
        } catch (Exception e) {
        }
    }

    public void notifyResult() {
        if (notifyError != null) {
            // notifyStatusCode may be null here when no response code was received.
            delegate.httpRequestDidFail(this, notifyStatusCode, notifyError);
        } else {
            delegate.httpRequestDidFinish(this, notifyReturnObject);
        }
    }

    /**
     * Takes the value first, then the header name; the pair is applied to the connection in
     * setConnectionRequestHeaders.
     */
    public void setValueForHTTPHeaderField(String value, String httpHeaderField) {
        requestProperties.put(httpHeaderField, value);
    }

    public String getValueForHTTPHeaderField(String httpHeaderField) {
        return requestProperties.get(httpHeaderField);
    }

    public Encoder getBodyEncoder() {
        return bodyEncoder;
    }

    public void setBodyEncoder(Encoder bodyEncoder) {
        this.bodyEncoder = bodyEncoder;
    }

    public Decoder getResponseDecoder() {
        return responseDecoder;
    }

    public void setResponseDecoder(Decoder responseDecoder) {
        this.responseDecoder = responseDecoder;
    }

    public Integer getExpectedStatusCode() {
        return expectedStatusCode;
    }

    public void setExpectedStatusCode(Integer expectedStatusCode) {
        this.expectedStatusCode = expectedStatusCode;
    }

    public IGHTTPMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(IGHTTPMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public IGHTTPRequestDelegate<Decoder> getDelegate() {
        return delegate;
    }

    public void setDelegate(IGHTTPRequestDelegate<Decoder> delegate) {
        this.delegate = delegate;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Thrown only inside performAction, to turn a status mismatch into the InvalidStatusCode
     * error.
     */
    public static class UnexpectedResponseCodeException extends Exception {

    }
}
