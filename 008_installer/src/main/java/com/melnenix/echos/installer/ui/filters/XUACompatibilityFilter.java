/*
 * Sets the X-UA-Compatible response header on each HTTP request, with the value IE=9 unless the
 * EMULATION_LEVEL init parameter changes the level. For requests whose path info is exactly "/"
 * and whose lower-cased User-Agent contains a configurable substring, the response is wrapped so
 * that bytes written through its output stream are held in a buffer while the chain runs. After
 * the chain returns, the filter calls doPostFilterFlush. That call decodes the buffer with the
 * response encoding, swaps the chrome=1 X-UA-Compatible meta tag for one carrying the header
 * value, and writes the result to the real stream once.
 */
package com.melnenix.echos.installer.ui.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class XUACompatibilityFilter implements Filter {
    private static final String X_UA_COMPATIBLE_HEADER = "X-UA-Compatible";
    private static final String USER_AGENT_HEADER = "USER-AGENT";

    private static final String EMULATION_LEVEL = "EMULATION_LEVEL";
    private static final String USER_AGENT_CONTAINS = "USER_AGENT_CONTAINS";

    /**
     * Defaults used when the init parameters are absent; init may replace them before any doFilter
     * call.
     */
    private String headerValue = "IE=9";
    private String userAgentContains = "msie";

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        final String level = filterConfig.getInitParameter(EMULATION_LEVEL);

        if (level != null) {
            // The parameter gives only the part after IE=, so a value of 8 yields the header value
            // IE=8.
            headerValue = "IE=" + level;
        }

        final String agentContains = filterConfig.getInitParameter(USER_AGENT_CONTAINS);

        if (agentContains != null) {
            // This is compared against a lower-cased User-Agent, so it must itself be lower case
            // to match; the default msie matches an agent such as MSIE 9.0.
            userAgentContains = agentContains;
        }
    }

    @Override
    public void destroy() {
        // Deliberately left blank
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
        final FilterChain filterChain) throws IOException, ServletException {
        // chainResponse stays the original response unless the rewriting wrapper is chosen, and
        // the flag records that choice so the buffered output is released after the chain.
        ServletResponse chainResponse = response;
        boolean doCloseAfterFilter = false;

        if (request instanceof HttpServletRequest) {
            final HttpServletRequest httpReq = (HttpServletRequest)request;
            final HttpServletResponse httpResp = (HttpServletResponse)response;
            final String userAgent = httpReq.getHeader(USER_AGENT_HEADER);

            // The header is set before the chain runs, so it is in place before any content can
            // commit the response.
            httpResp.setHeader(X_UA_COMPATIBLE_HEADER, headerValue);

            // A missing User-Agent or any path other than the root skips the wrapper, and the
            // response is streamed unchanged apart from the header.
            if ((userAgent != null) && "/".equals(httpReq.getPathInfo())
                && userAgent.toLowerCase().contains(userAgentContains)) {
                chainResponse = new XUACompatibilityMetaFilterResponse(httpResp, headerValue);
                doCloseAfterFilter = true;
            }
        }

        filterChain.doFilter(request, chainResponse);

        // Without this call the buffered page reaches the client only if something closes the
        // wrapper's stream; the didFlush guard keeps a later close from writing it twice.
        if (doCloseAfterFilter) {
            ((XUACompatibilityMetaFilterResponse)chainResponse).doPostFilterFlush();
        }
    }

    /**
     * Only getOutputStream is overridden, so output produced through getWriter goes to the wrapped
     * response and bypasses the buffer.
     */
    private static class XUACompatibilityMetaFilterResponse extends HttpServletResponseWrapper {
        private final XUACompatibilityMetaFilterOutputStream outputStream;

        public XUACompatibilityMetaFilterResponse(final HttpServletResponse response,
            final String xuaHeaderValue) throws IOException {
            super(response);
            // Creating the stream here fetches the underlying output stream and character encoding
            // at wrapping time, before the chain runs.
            outputStream = new XUACompatibilityMetaFilterOutputStream(response, xuaHeaderValue);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return outputStream;
        }

        public void doPostFilterFlush() throws IOException {
            outputStream.doPostFilterFlush();
        }

        /**
         * This extension allows direct access to the internal buffer
         */
        private static class DirectByteArrayOutputStream extends ByteArrayOutputStream {
            /**
             * Returns the internal array itself, which can be longer than the data written, so
             * reads must be bounded by size().
             */
            public byte[] getBytes() {
                return buf;
            }
        }

        /**
         * Output stream that buffers written bytes and, on the post-filter flush, replaces the
         * chrome=1 X-UA-Compatible meta tag with one carrying the X-UA-Compatible header value.
         * Print calls are delegated directly to the wrapped stream.
         */
        private static class XUACompatibilityMetaFilterOutputStream extends ServletOutputStream {
            private final ServletOutputStream wrapped;

            private final DirectByteArrayOutputStream buffer;

            private final String encoding;

            private final String xuaHeaderValue;

            /**
             * Becomes true after the first rewrite attempt, whether or not it succeeded, so later
             * flush-through calls do nothing.
             */
            private boolean didFlush = false;


            public XUACompatibilityMetaFilterOutputStream(final HttpServletResponse response,
                final String xuaHeaderValue) throws IOException {
                wrapped = response.getOutputStream();
                buffer = new DirectByteArrayOutputStream();
                // The same charset decodes the buffer and re-encodes the rewritten text, so bytes
                // outside the rewritten tag round-trip unchanged when the charset can represent
                // them.
                encoding = response.getCharacterEncoding();
                this.xuaHeaderValue = xuaHeaderValue;
            }

            @Override
            public boolean equals(final Object o) {
                return wrapped.equals(o);
            }

            @Override
            public int hashCode() {
                return wrapped.hashCode();
            }

            @Override
            public void flush() throws IOException {
                // Only the in-memory buffer is flushed, so nothing written with write reaches the
                // client before doPostFilterFlush.
                buffer.flush();
            }

            /**
             * Because prints skip the buffer, printed text reaches the client ahead of any bytes
             * still held from write calls.
             */
            @Override
            public void print(final boolean b) throws IOException {
                wrapped.print(b);
            }

            @Override
            public void print(final char c) throws IOException {
                wrapped.print(c);
            }

            @Override
            public void print(final double d) throws IOException {
                wrapped.print(d);
            }

            @Override
            public void print(final float f) throws IOException {
                wrapped.print(f);
            }

            @Override
            public void print(final int i) throws IOException {
                wrapped.print(i);
            }

            @Override
            public void print(final long l) throws IOException {
                wrapped.print(l);
            }

            @Override
            public void print(final String s) throws IOException {
                wrapped.print(s);
            }

            @Override
            public void println() throws IOException {
                wrapped.println();
            }

            @Override
            public void println(final boolean b) throws IOException {
                wrapped.println(b);
            }

            @Override
            public void println(final char c) throws IOException {
                wrapped.println(c);
            }

            @Override
            public void println(final double d) throws IOException {
                wrapped.println(d);
            }

            @Override
            public void println(final float f) throws IOException {
                wrapped.println(f);
            }

            @Override
            public void println(final int i) throws IOException {
                wrapped.println(i);
            }

            @Override
            public void println(final long l) throws IOException {
                wrapped.println(l);
            }

            @Override
            public void println(final String s) throws IOException {
                wrapped.println(s);
            }

            /**
             * All three write overloads land in the buffer, which grows without limit until
             * doPostFilterFlush empties it to the client.
             */
            @Override
            public void write(final byte[] b) throws IOException {
                buffer.write(b);
            }

            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                buffer.write(b, off, len);
            }

            @Override
            public void write(final int i) throws IOException {
                buffer.write(i);
            }

            public void doPostFilterFlush() throws IOException {
                if (!didFlush) {
                    try {
                        // only the written part of the internal buffer holds content
                        String content = new String(buffer.getBytes(), 0, buffer.size(), encoding);

                        // String.replace swaps every literal occurrence rather than matching a
                        // pattern, so a tag written differently, for example with a space before
                        // the closing slash, passes through unchanged; with IE=9 the tag becomes
                        // content="IE=9".
                        content =
                            content
                                .replace(
                                    "<meta http-equiv=\"X-UA-Compatible\" content=\"chrome=1\"/>",
                                    "<meta http-equiv=\"X-UA-Compatible\" content=\""
                                        + xuaHeaderValue + "\"/>");

                        wrapped.write(content.getBytes(encoding));
                        wrapped.flush();
                    }
                    finally {
                        // Setting the flag in finally means a failed decode or write is not
                        // retried when close calls this method again.
                        didFlush = true;
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // Pushing the buffered content out first keeps it from being lost when the real
                // stream is closed.
                doPostFilterFlush();
                wrapped.close();
            }

            @Override
            public String toString() {
                return wrapped.toString();
            }
        }
    }
}
