package ca.syberia.rdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import ca.syberia.rdf.brdf.BinaryRdfReader;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;

/**
 * Maps RDF media types to readers, writers and file extensions, and tells the formats apart by
 * their bytes. Media types may carry parameters ("text/turtle; charset=UTF-8") and are matched
 * without regard to case.
 */
public final class RdfReaderWriterFactory
{
  /** Turtle; also accepted as "application/x-turtle" and "application/turtle". */
  private static final String TYPE_TURTLE = "text/turtle";
  /** The project's binary RDF form. */
  private static final String TYPE_BRDF = "application/x-brdf";

  private static final String EXTENSION_TURTLE = ".ttl";
  private static final String EXTENSION_BRDF = ".brdf";


  private RdfReaderWriterFactory() {}


  /**
   * @return ".ttl" or ".brdf"
   * @throws IllegalArgumentException for a media type that is not an RDF format of this project
   */
  public static String getFileExtension(String mediaType)
  {
    return isBinary(mediaType) ? EXTENSION_BRDF : EXTENSION_TURTLE;
  }


  /**
   * @return a reader for {@link RdfReader#read} and {@link RdfReader#readTriples} of the format
   * @throws IllegalArgumentException for a media type that is not an RDF format of this project
   */
  public static RdfReader getReader(String mediaType)
  {
    return isBinary(mediaType) ? new BinaryRdfReader() : new TurtleReader();
  }


  /**
   * @return a writer of the format
   * @throws IllegalArgumentException for a media type that is not an RDF format of this project
   */
  public static RdfWriter getWriter(String mediaType)
  {
    return isBinary(mediaType) ? new BinaryRdfWriter() : new TurtleWriter(false);
  }


  /**
   * @param content binary RDF or Turtle text; null reads as an empty document
   * @return a reader of the content whose format is told from its first bytes
   */
  public static RdfReader getReader(byte[] content) throws IOException
  {
    if (content == null)
      content = new byte[0];
    return BinaryRdfReader.isBinaryRdf(content) ? binaryReader(content) : new TurtleReader(content);
  }


  /**
   * @return a reader of the content in the given format, or null when the content type is null or
   *   not an RDF format of this project
   */
  public static RdfReader getReader(String contentType, byte[] content)
  {
    Boolean binary = format(contentType);
    if (binary == null)
      return null;
    if (content == null)
      content = new byte[0];
    return binary ? binaryReader(content) : new TurtleReader(content);
  }


  /**
   * A binary reader of content already in memory; parse errors come from getTriples().
   */
  private static RdfReader binaryReader(byte[] content)
  {
    try
    {
      return new BinaryRdfReader(new ByteArrayInputStream(content));
    }
    catch (IOException e)
    {
      // a ByteArrayInputStream does not fail
      throw new UncheckedIOException(e);
    }
  }


  private static boolean isBinary(String mediaType)
  {
    Boolean binary = format(mediaType);
    if (binary == null)
      throw new IllegalArgumentException("Not an RDF media type: " + mediaType);
    return binary;
  }


  /**
   * @return true for binary RDF, false for Turtle, null for anything else
   */
  private static Boolean format(String mediaType)
  {
    if (mediaType == null)
      return null;
    int semicolon = mediaType.indexOf(';');
    String type = (semicolon < 0 ? mediaType : mediaType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
    switch (type)
    {
      case TYPE_TURTLE:
      case "application/x-turtle":
      case "application/turtle":
        return Boolean.FALSE;
      case TYPE_BRDF:
        return Boolean.TRUE;
      default:
        return null;
    }
  }
}
