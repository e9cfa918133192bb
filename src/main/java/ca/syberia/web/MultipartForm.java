package ca.syberia.web;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A parsed {@code multipart/form-data} request (commons-fileupload): its plain form fields and the
 * content of its first non-empty uploaded file. The whole request is read by the constructor;
 * temporary files are deleted once their content is in memory.
 */
public class MultipartForm
{
  private final Map<String, String[]> m_parameters;
  private final byte[] m_fileContent;


  /**
   * @return true if the request is a multipart POST
   */
  public static boolean isMultipartForm(HttpServletRequest request)
  {
    return ServletFileUpload.isMultipartContent(request);
  }


  /**
   * Reads and parses the request.
   *
   * @param sizeMax largest request accepted, in bytes (-1 for no limit)
   * @param sizeThreshold size above which an item is buffered on disk instead of in memory
   * @param repository directory for those files, or null for the system temporary directory
   * @param listener told of the progress of the upload, may be null
   * @throws IOException if the request cannot be read or parsed; when it is larger than
   *           {@code sizeMax} the cause is a
   *           {@link org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException}
   */
  public MultipartForm(HttpServletRequest request, long sizeMax, int sizeThreshold, File repository,
      ProgressListener listener) throws IOException
  {
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(sizeThreshold, repository));
    upload.setSizeMax(sizeMax);
    if (listener != null)
      upload.setProgressListener(listener);
    String encoding = request.getCharacterEncoding();
    if (encoding != null)
      upload.setHeaderEncoding(encoding);

    List<FileItem> items;
    try
    {
      items = upload.parseRequest(request);
    }
    catch (FileUploadException e)
    {
      throw new IOException("Could not read the uploaded form: " + e.getMessage(), e);
    }

    Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
    byte[] fileContent = null;
    try
    {
      for (FileItem item : items)
      {
        if (item.isFormField())
        {
          List<String> values = fields.get(item.getFieldName());
          if (values == null)
          {
            values = new ArrayList<String>(1);
            fields.put(item.getFieldName(), values);
          }
          values.add(getString(item, encoding));
        }
        else if ((fileContent == null) && (item.getSize() > 0))
        {
          fileContent = item.get();
        }
      }
    }
    finally
    {
      for (FileItem item : items)
        item.delete();
    }

    Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    for (Map.Entry<String, List<String>> field : fields.entrySet())
      parameters.put(field.getKey(), field.getValue().toArray(new String[0]));
    m_parameters = Collections.unmodifiableMap(parameters);
    m_fileContent = fileContent;
  }


  private static String getString(FileItem item, String encoding)
  {
    try
    {
      return item.getString(encoding == null ? StandardCharsets.UTF_8.name() : encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      return item.getString();
    }
  }


  /**
   * @return the form fields by name (not the files)
   */
  public Map<String, String[]> getParameterMap()
  {
    return m_parameters;
  }


  /**
   * @return the content of the first non-empty uploaded file, or null if the form holds none
   */
  public byte[] getFileContentAsBytes()
  {
    return m_fileContent;
  }
}
