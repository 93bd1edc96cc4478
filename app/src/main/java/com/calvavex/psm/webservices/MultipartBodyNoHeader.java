package com.calvavex.psm.webservices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A multipart request body like okhttp's MultipartBody, except that the parts carry no
 * Content-Length header: each part has only Content-Disposition and Content-Type. The total
 * length of the body is still known whenever every part's length is.
 */
public class MultipartBodyNoHeader extends RequestBody
{
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);

    private final MediaType mContentType;
    private final byte[] mBoundaryLine;
    private final byte[] mClosingLine;
    private final List<byte[]> mPartHeaders;
    private final List<RequestBody> mPartBodies;

    private MultipartBodyNoHeader(MediaType type, String boundary, List<byte[]> partHeaders, List<RequestBody> partBodies)
    {
        mContentType = MediaType.get(type + "; boundary=" + boundary);
        mBoundaryLine = ("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8);
        mClosingLine = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        mPartHeaders = partHeaders;
        mPartBodies = partBodies;
    }

    @Override
    public MediaType contentType()
    {
        return mContentType;
    }

    /**
     * The exact number of bytes writeTo writes, or -1 if a part's length is unknown.
     */
    @Override
    public long contentLength() throws IOException
    {
        long length = mClosingLine.length;
        for (int i = 0; i < mPartBodies.size(); i++)
        {
            long bodyLength = mPartBodies.get(i).contentLength();
            if (bodyLength == -1)
            {
                return -1;
            }
            length += mBoundaryLine.length + mPartHeaders.get(i).length + bodyLength + CRLF.length;
        }
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        for (int i = 0; i < mPartBodies.size(); i++)
        {
            sink.write(mBoundaryLine);
            sink.write(mPartHeaders.get(i));
            mPartBodies.get(i).writeTo(sink);
            sink.write(CRLF);
        }
        sink.write(mClosingLine);
    }

    /**
     * Collects form-data parts. The type defaults to multipart/mixed, as in okhttp; callers set
     * MultipartBody.FORM.
     */
    public static final class Builder
    {
        private final String mBoundary = UUID.randomUUID().toString();
        private MediaType mType = MultipartBody.MIXED;
        private final List<byte[]> mPartHeaders = new ArrayList<>();
        private final List<RequestBody> mPartBodies = new ArrayList<>();

        public Builder setType(MediaType type)
        {
            if (!"multipart".equals(type.type()))
            {
                throw new IllegalArgumentException("multipart != " + type);
            }
            mType = type;
            return this;
        }

        /**
         * Adds a file part. A body without a media type is sent as application/octet-stream.
         */
        public Builder addFormDataPart(String name, String filename, RequestBody body)
        {
            MediaType bodyType = body.contentType();
            String headers = "Content-Disposition: form-data; name=\"" + escape(name) + "\"; filename=\"" + escape(filename) + "\"\r\n"
                    + "Content-Type: " + (bodyType != null ? bodyType.toString() : "application/octet-stream") + "\r\n"
                    + "\r\n";
            mPartHeaders.add(headers.getBytes(StandardCharsets.UTF_8));
            mPartBodies.add(body);
            return this;
        }

        public MultipartBodyNoHeader build()
        {
            if (mPartBodies.isEmpty())
            {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            return new MultipartBodyNoHeader(mType, mBoundary, new ArrayList<>(mPartHeaders), new ArrayList<>(mPartBodies));
        }

        private static String escape(String value)
        {
            return value.replace("\n", "%0A").replace("\r", "%0D").replace("\"", "%22");
        }
    }
}
