/*
 * Single-method interface, so a lambda can implement it.
 */
package fontloader;

/**
 * Receives the outcome of a TypefaceLoader request: a typeface, or a non-zero result code.
 */
interface LoadCallback {
    void onFontResult(TypefaceLoader.FontResult result);
}
