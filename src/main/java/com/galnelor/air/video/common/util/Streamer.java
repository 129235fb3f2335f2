/*
 * Sends an input stream as the body of an HTTP response, with the given content type, length and
 * inline file name; stream copies the data and then closes the input.
 */
package com.galnelor.air.video.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a stream of known length to the client as an inline file.
 */
public class Streamer {

    private final InputStream in;
    private final long length;
    private final String fileName;
    private final String contentType;
    private final HttpServletResponse response;

    public Streamer(InputStream in, long length, String fileName, String contentType, HttpServletRequest request, HttpServletResponse response) {
        this.in = in;
        this.length = length;
        this.fileName = fileName;
        this.contentType = contentType;
        this.response = response;
    }

    public void stream() throws IOException {
        response.setContentType(contentType);
        // The length is set before the body is written, because headers cannot change once the
        // response is committed.
        response.setContentLengthLong(length);
        response.setHeader("Content-Disposition", "inline; filename=" + fileName);
        try {
            in.transferTo(response.getOutputStream());
        } finally {
            // The input is closed even when copying fails, e.g. when the client disconnects.
            in.close();
        }
    }

}
