package ca.syberia.web;

import java.io.IOException;

/**
 * A reusable HTTP client bound to one URL. Each request replaces the previous response; the reply
 * body is read completely before {@link #get()} or {@link #post(byte[], String)} returns, so its
 * accessors may be called any number of times until {@link #end()}.
 * <p>
 * A status code is not an error: only failures to talk to the server throw {@link IOException}.
 */
public interface GenericHttpClient
{
  /**
   * @return the URL this client talks to
   */
  String getUrl();


  /**
   * Sets a header sent with every following request (null value removes it).
   */
  void setRequestHeader(String name, String value);


  /**
   * Asks for HTTP/1.0 behaviour: one request per connection and no chunked request body.
   */
  void setUseHTTPOneDotZero();


  /**
   * Sends a GET and reads the whole response.
   */
  void get() throws IOException;


  /**
   * Sends a POST with the given body (null means empty) and reads the whole response.
   *
   * @param contentType content type of the body, or null to send none
   */
  void post(byte[] body, String contentType) throws IOException;


  /**
   * @return the status code of the last response, or -1 if there is none
   */
  int getResponseCode();


  /**
   * @return the reason phrase of the last response, or null
   */
  String getResponseMessage();


  /**
   * @return the Content-Type header of the last response, or null
   */
  String getResponseContentType();


  /**
   * @return the body of the last response (possibly empty), or null if there is no response
   */
  byte[] getResponseBody();


  /**
   * Forgets the last response and releases its connection. The client stays usable.
   */
  void end();
}
