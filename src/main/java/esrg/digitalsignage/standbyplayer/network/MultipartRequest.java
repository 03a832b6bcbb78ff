/*
 * Sends a Volley POST whose body is a multipart form holding one file part named "file" and one
 * text part named "text", and hands the server's reply to a listener as a string. The constructor
 * stores the listener, file and text, then builds the multipart entity once. When Volley sends the
 * request, it reads the boundary-bearing content type from getBodyContentType and the serialized
 * bytes from getBody. The reply is decoded in parseNetworkResponse and then passed on through
 * deliverResponse.
 */
package esrg.digitalsignage.standbyplayer.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartRequest extends Request<String> {
    /**
     * Built once in the constructor and read by both getBody and getBodyContentType. The header's
     * multipart boundary has to match the one written into the body, so both must come from this
     * same entity.
     */
    private MultipartEntity entity = new MultipartEntity();

    private static final String FILE_PART_NAME = "file";
    private static final String STRING_PART_NAME = "text";

    private final Response.Listener<String> mListener;
    private final File mFilePart;
    private final String mStringPart;

    public MultipartRequest(String url, Response.ErrorListener errorListener,
                            Response.Listener<String> listener, File imageFile, String stringPart) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mFilePart = imageFile;
        mStringPart = stringPart;
        buildMultipartEntity();
    }

    private void buildMultipartEntity()
    {
        entity.addPart(FILE_PART_NAME, new FileBody(mFilePart));
        try
        {
            // If the text cannot be encoded, the failure is only logged and the request goes out
            // with just the file part.
            entity.addPart(STRING_PART_NAME, new StringBody(mStringPart));
        }
        catch (UnsupportedEncodingException e)
        {
            VolleyLog.e("UnsupportedEncodingException");
        }
    }

    @Override
    protected void deliverResponse(String response) { mListener.onResponse(response); }


    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        }
        catch (IOException e) {
            // On a write failure, whatever bytes were written before the error are still returned,
            // so the body may be partial or empty.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }


    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes using the charset named in the Content-Type header; Volley's parser falls
            // back to ISO-8859-1 when none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Reached only when the named charset is unknown; the bytes are then decoded with the
            // platform default charset.
            parsed = new String(response.data);
        }
        // Cache metadata comes from the response headers, so Volley's cache follows the server's
        // caching directives.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
