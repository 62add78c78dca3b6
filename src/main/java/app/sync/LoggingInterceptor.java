/*
 * Logs each OkHttp call that passes through the chain as two strings: a request summary with
 * method, URL and, when it looks like text, the body; and a response summary with status, elapsed
 * milliseconds and, when readable, the body. The request body is written into a separate Buffer
 * for logging. The response body is buffered inside its own source, so the call still proceeds and
 * the caller can still read the body. Bodies with a non-identity Content-Encoding, or that fail
 * isPlainText, are replaced by a placeholder.
 */
package app.sync;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public final class LoggingInterceptor
  implements Interceptor {
  /**
   * The first argument is the request summary and the second the response summary. On a failed
   * call the second is empty.
   */
  public interface Logger {
    void log(String str, String params);
  }

  /**
   * Used when there is no Content-Type, or when its type has no charset parameter.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");
  private final Logger logger;

  public LoggingInterceptor(Logger logger) {
    this.logger = logger;
  }

  /**
   * A gzip encoding, for example, gives true, and the body is then not logged. A missing header or
   * identity gives false.
   */
  private boolean isBodyEncoded(Headers headers) {
    String contentEncoding = headers.get("Content-Encoding");
    return ((contentEncoding != null) && (!contentEncoding.equalsIgnoreCase("identity")));
  }

  // Guesses whether the body is text by looking for control characters in its first code points
  private static boolean isPlainText(Buffer buffer) {
    try {
      Buffer prefix = new Buffer();
      // At most 64 bytes are copied: a 200-byte body gives 64, a 10-byte body gives 10. At most 16
      // code points of that prefix are then checked, and tabs or newlines are allowed.
      buffer.copyTo(prefix, 0, buffer.size() < 64 ? buffer.size() : 64);
      for (int i = 0; i < 16; i++) {
        if (prefix.exhausted()) {
          break;
        }
        int codePoint = prefix.readUtf8CodePoint();
        if (Character.isISOControl(codePoint)) {
          if (!Character.isWhitespace(codePoint)) {
            return false;
          }
        }
      }
      return true;
    } catch (EOFException e) {
    }
    return false;
  }

  @Override
  public Response intercept(Interceptor.Chain chain)
    throws IOException {
    Request request = chain.request();
    RequestBody requestBody = request.body();
    boolean hasRequestBody = requestBody != null;

    String requestTitle = request.method() + ' ' + request.url() + '\n';
    if (hasRequestBody) {
      if (isBodyEncoded(request.headers())) {
        requestTitle = requestTitle + "(encoded body omitted)";
      } else {
        Buffer buffer = new Buffer();
        // The body is written into its own Buffer, so reading that buffer does not consume what
        // the chain later sends.
        requestBody.writeTo(buffer);
        Charset charset = UTF8;
        MediaType contentType = requestBody.contentType();
        if (contentType != null) {
          charset = contentType.charset(charset);
        }
        if (!isPlainText(buffer)) {
          requestTitle = requestTitle + "(binary " + requestBody.contentLength() + "-byte body omitted)";
        } else {
          requestTitle = requestTitle + buffer.readString(charset);
        }
      }
    }
    long startNs = System.nanoTime();
    Response response;
    try {
      response = chain.proceed(request);
    } catch (Exception e) {
      this.logger.log(requestTitle + "\nHTTP FAILED: " + e, "");
      throw e;
    }
    long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

    ResponseBody responseBody = response.body();
    long contentLength = responseBody.contentLength();
    String responseTitle = response.code() + ' ' + response.message() + " (" + tookMs + "ms)\n";
    if (isBodyEncoded(response.headers())) {
      responseTitle = responseTitle + "(encoded body omitted)";
      this.logger.log(requestTitle, responseTitle);
    } else {
      BufferedSource source = responseBody.source();
      // Asking for Long.MAX_VALUE bytes loads the whole body into the source's buffer without
      // consuming it.
      source.request(9223372036854775807L);
      Buffer buffer = source.buffer();

      Charset charset = UTF8;
      MediaType contentType = responseBody.contentType();
      if (contentType != null) {
        try {
          charset = contentType.charset(charset);
        } catch (UnsupportedCharsetException e) {
          responseTitle = responseTitle + "Couldn't decode the response body; charset is likely malformed.";

          this.logger.log(requestTitle, responseTitle);
          // The response is returned without logging any body text.
          return response;
        }
      }
      if (!isPlainText(buffer)) {
        responseTitle = responseTitle + "(binary " + buffer.size() + "-byte body omitted)";

        this.logger.log(requestTitle, responseTitle);
        return response;
      }
      // A length of 0 skips the text. An unknown length of -1 still logs it.
      if (contentLength != 0L) {
        // A clone is read so the original buffer, which the caller will read, is left intact.
        responseTitle = responseTitle + buffer.clone().readString(charset);
      }
      this.logger.log(requestTitle, responseTitle);
    }
    return response;
  }
}
