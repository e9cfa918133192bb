package ca.syberia.web;

import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;

import java.io.IOException;

/**
 * HTTP client exchanging RDF with one URL. One client serves many requests: {@link #setBase},
 * then {@link #get()} or a post, then the response accessors (any number of times), then
 * {@link #end()}.
 */
public interface RdfHttpClient
{
  /** Media type of Turtle. */
  String TYPE_TURTLE = "text/turtle";

  /** Media type of binary RDF. */
  String TYPE_BRDF = "application/x-brdf";


  /**
   * Sets the base URI of the RDF exchanged by the following requests (not the URL).
   */
  void setBase(String uriBase);


  void get() throws IOException;


  /**
   * Posts an empty body.
   */
  void post() throws IOException;


  /**
   * Posts the model, serialised in the client's media type.
   */
  void post(RdfModelReadOnly rdf) throws IOException;


  /**
   * Forgets the response; the client stays usable.
   */
  void end();


  /**
   * @return true if the last response has a 2xx status
   */
  boolean isResultOK();


  /**
   * @return true if the last response has a non-empty body
   */
  boolean hasContent();


  /**
   * @return the status code of the last response, -1 if there is none
   */
  int getResponseCode();


  String getResponseMessage();


  /**
   * @return the body of the last response as text, or null if there is none
   */
  String getResponseBodyAsString();


  /**
   * Parses the body of the last response according to its content type (detected from the bytes
   * when the type is missing or unknown).
   *
   * @return the triples, or null if there is no body
   * @throws IOException if the body cannot be parsed
   */
  RdfModel getResponseRdf() throws IOException;


  void setUseHTTPOneDotZero();
}
