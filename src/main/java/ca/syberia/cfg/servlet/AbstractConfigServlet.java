/*
 * Serves an instrument's configuration over HTTP and accepts changes to it. GET either sends the
 * whole current configuration as a downloadable Turtle file, or sends the full, metadata-only or
 * data-only view depending on the path. POST is routed by path to propose, accept or commit on the
 * global config service, or else uploads RDF through a ConfigController. The resulting messages go
 * back as RDF when the Accept header asks for it, otherwise as plain text on success or an error
 * status on failure. The instrument is chosen by the "instrumentId" parameter and defaults to this
 * instrument; the class holds no per-request state, only constants.
 */
package ca.syberia.cfg.servlet;

import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigController;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ProposeException;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.SubjectIndexTriplesBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.brdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.MultipartForm;
import ca.syberia.web.RdfHttpClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet allowing access to instrument configuration. This servlet provides
 * access via GET and POST HTTP calls.<p> GET<p> To get the current
 * configuration, send a GET call to "/" or no path info. The paths "/metadata"
 * and "/data" return only the metadata or only the data. The following optional
 * HTTP Parameters, given with "/" or no path info, trigger the download of the
 * current configuration as a .ttl file: <dl> <dt>metadata</dt>
 * <dd>Value = "true" or "false". If true, the download is triggered.</dd>
 * <dt>Download</dt> <dd>If present (no value needed), triggers the download.</dd>
 * <dt>share</dt> <dd>Same as "Download".</dd> </dl> The returned configuration
 * is Turtle-formatted triples, not binary RDF. If no "instrumentId" parameter is
 * supplied, the current instrument is assumed; otherwise the parameter value is
 * the instrument ID. For example, to download the configuration of an instrument
 * with ID "NminstNetwork:NminstSta548A", a call would be:
 * <i>http://203.0.113.17:6768/cfg?instrumentId=NminstNetwork:NminstSta548A&metadata=true</i>
 * <p>
 * POST <p>
 * The paths "/propose", "/accept" and "/commit" propose, accept and commit
 * changes; any other path posts the configuration to the instrument. The body
 * of the post may be one of the accepted RDF formats (Turtle and binary RDF).
 * The return value is a list of response messages describing what happened as a
 * result of the post; if an upload or commit gives no messages, a single INFO
 * message is returned. If the "Accept" header of the post contains the Turtle or
 * binary RDF type, the messages are returned as RDF of that type. Otherwise they
 * are returned as text on success, or as an error response on failure.
 * 
 * @see ResourceInfo
 */
public abstract class AbstractConfigServlet extends HttpServlet
{
	/**
	 * 1024 * 1024 = 1,048,576 bytes, passed to MultipartForm together with the file limit.
	 */
	private static final int MAX_MEMORY_SIZE = 1024 * 1024;	
	/**
	 * 100 * 1,048,576 = 104,857,600 bytes; caps both raw POST bodies and multipart uploads.
	 */
	private static final long MAX_FILE_SIZE = 100 * MAX_MEMORY_SIZE;
	
	/**
	 * Paths are compared case-insensitively by isRequestedPath, so "/COMMIT" routes the same as
	 * "/commit".
	 */
	private static final String PATH_PROPOSE = "/propose";
	private static final String PATH_ACCEPT = "/accept";
    private static final String PATH_COMMIT = "/commit";
    private static final String PATH_DATA = "/data";
    private static final String PATH_METADATA = "/metadata";

    /**
     * Only a value that Boolean.parseBoolean reads as true (for example "TRUE") triggers a
     * download; any other value is ignored.
     */
    static final String PARAMETER_METADATA = "metadata";
    private static final String PARAMETER_SHARE = "share";
    /**
     * Download and share only need to be present; their value, even an empty one, is not checked.
     */
    public static final String PARAMETER_DOWNLOAD = "Download";
    public static final String PARAMETER_INSTRUMENTID = "instrumentId";
	
	/** Header used to set download filename */
    private static final String CONTENT_DISPOSITION = "content-disposition";
	
	/**
	 * With a null id the global service's whole model is returned; otherwise that instrument's
	 * triples are wrapped in a subject-indexed bundle.
	 */
	private RdfModelReadOnly getCurrentRdf(InstrumentId instrumentId) {
	    if (instrumentId == null) 
	        return ConfigServiceFinder.getGlobal().getRdf();
	    else
	        return new SubjectIndexTriplesBundle(getCurrentRdfDocument(instrumentId));
	}
	
	/**
	 * The service is looked up on every call, so each response reflects the configuration at
	 * request time.
	 */
	private Collection<Triple> getCurrentRdfDocument(InstrumentId instrumentId) {
	    InstrumentConfigService service = ConfigServiceFinder.get(instrumentId);
	    return service.getRdf().getTriples();
	}
	
	/**
	 * ResourceInfo splits the document, and only its data triples are kept.
	 */
	private RdfModelReadOnly getCurrentRdfData(InstrumentId instrumentId) {
        return new ResourceInfo(getCurrentRdfDocument(instrumentId)).getDataTriples();
    }
	
	/**
	 * Same split as the data view, keeping only the metadata triples.
	 */
	private RdfModelReadOnly getCurrentRdfMetadata(InstrumentId instrumentId) {
	    return new ResourceInfo(getCurrentRdfDocument(instrumentId)).getMetadataTriples();
	}
	
	/**
	 * A request with no path info gives null here, which equalsIgnoreCase never matches, so it
	 * falls through to the default branch of the caller.
	 */
	private boolean isRequestedPath(HttpServletRequest req,String path) {
        return path.equalsIgnoreCase(req.getPathInfo());
    }

	/**
	 * The declared length is checked before anything is read; a body declaring 104,857,601 bytes
	 * throws, and doPost turns that into a 500 response.
	 */
	private static byte[] getBytesOfFileContent(HttpServletRequest req) throws IOException {
		int contentLength = req.getContentLength();
		if (contentLength > MAX_FILE_SIZE)
			throw new IOException("Request body of " + contentLength +
					" bytes exceeds the maximum of " + MAX_FILE_SIZE + " bytes");
		return new DataBuffer(req.getInputStream(),contentLength).getBuffer();
	}	
	
    /**
     * The download check comes first; otherwise the path picks what to send, and every reply is
     * Turtle written by writeTurtle.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		try {
	        InstrumentId id = getInstrumentId(req);
	        // A download needs the root path, so "/data?Download" is not a download and returns
	        // the data-only view instead.
	        if (isDownloadRequest(req)) {            	
                // The download filename uses this instrument's ID when no id was resolved.
                writeTurtle(resp,getCurrentRdf(id),getDefaultFileName(
                        id == null ? MyInstrumentId.get() : id));
                return;
            }
            
            // Both flags start true, so a root request without download parameters returns
            // metadata and data in a file named "<id>_configMetaData.ttl".
            boolean includeMetadata = true;
            boolean includeData = true; 

            if (isRequestedPath(req,PATH_METADATA)) {
                includeMetadata = true;
                includeData = false;
            }
            else if (isRequestedPath(req,PATH_DATA)) {
                includeMetadata = false;
                includeData = true;
            }
            
            if (Log.isDebug())
                Log.debug(this,1,"Request for: " +
                        (includeData && includeMetadata ? "metadata and data" :
                            includeData ? "data" : "metadata"));

			writeResponse(resp,includeMetadata,includeData,id);
		}
		catch (Exception e) {
			// Any failure is logged and answered with status 500 and a text/plain type, with no
			// body written.
			Log.error(this,5, "ConfigServlet.doGet critical error: ", e);
			// set response status to 500 "server error"
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.setContentType("text/plain");
		}
	}

    /**
     * Example: "/?share" and "?metadata=true" with no path info are downloads;
     * "/metadata?metadata=true" is not, and returns only the metadata.
     */
    private boolean isDownloadRequest(HttpServletRequest req) {
        return (isDownloadOrShare(req) || isMetadataParameterSpecified(req)) &&
                (req.getPathInfo() == null || req.getPathInfo().equals("/"));
    }

    private boolean isDownloadOrShare(HttpServletRequest req) {
        return req.getParameter(PARAMETER_DOWNLOAD) != null ||
                req.getParameter(PARAMETER_SHARE) != null;
    }

    private InstrumentId getInstrumentId(HttpServletRequest req) {
        return getInstrumentId(req.getParameterMap());
    }
    
    private InstrumentId getInstrumentId(Map<String,String[]> parameters) {
        String[] values = parameters.get(PARAMETER_INSTRUMENTID);
        // Only the first "instrumentId" value is parsed; a missing parameter or an empty value
        // array selects this instrument.
        return (values == null || values.length == 0)
                ? MyInstrumentId.get()
                : NmxInstrumentId.parseId(values[0]);
    }
  
    private void writeResponse(HttpServletResponse resp, boolean includeMetadata,
            boolean includeData, InstrumentId id)
            throws IOException {
        // A null id gives the prefix "all" in the response filename.
        String prefix = (id == null ? "all" : id.toString());
        RdfModelReadOnly result;
        String filename;
        if (includeMetadata && includeData) {
            result = getCurrentRdf(id);
            filename = prefix + "_configMetaData";
        }
        else if (includeMetadata && !includeData) { 
            result = getCurrentRdfMetadata(id);
            filename = prefix + "_configMetadataOnly";
        }
        else if (!includeMetadata && includeData) {
            result = getCurrentRdfData(id);
            filename = prefix + "_configData";
        }
        else {
            // With neither flag set there is nothing to return, so only status 400 is set and no
            // body is written.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST); // bad URL
            return; 
        }
        
        writeTurtle(resp,result,filename + ".ttl");
        if (Log.isDebug())
            Log.debug(this,4,"Wrote configuration response");
    }
	
    private boolean isMetadataParameterSpecified(HttpServletRequest req)
    {
        String metadataParam = req.getParameter(PARAMETER_METADATA);
        return (metadataParam != null) && (Boolean.parseBoolean(metadataParam));
    }
    
    /**
     * Headers and status are set before any body bytes are written, because they must be in place
     * before the response is committed.
     */
    private void writeTurtle(HttpServletResponse resp,RdfModelReadOnly rdf,String filename) throws IOException {
        ServletOutputStream outputStream = resp.getOutputStream();
	    // When the stream is null the method returns without setting any status or headers.
	    if (outputStream == null) {
	        Log.error(this,2,"Output stream for HTTP Response is nul");
	        return;
	    }
	    
        try {
            resp.setContentType(RdfHttpClient.TYPE_TURTLE);
            resp.setHeader(CONTENT_DISPOSITION,"attachment; filename=" + filename);
            resp.setStatus(HttpServletResponse.SC_OK);
            outputStream.write(new TurtleWriter(false).write(rdf));
        }        
        finally {
            // The stream is flushed and closed even if writing fails; a close error is only
            // logged, so an earlier write exception still reaches the caller.
            try {
                outputStream.flush();
                outputStream.close();
            }
            catch (IOException e) {
                Log.error(this,3,"closing stream",e);
            }
        }
    }
	
	/**
	 * Messages come from exactly one of four branches, and the Accept header then decides the
	 * reply format.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	    try {
	        ConfigResponseList messages;
	        if (isRequestedPath(req,PATH_PROPOSE)){
	            messages = sendPropose(req);
	        }
	        else if (isRequestedPath(req,PATH_ACCEPT)){
	            messages = sendAccept();
	        }
	        else if (isRequestedPath(req,PATH_COMMIT))
	            messages = sendCommit(req);
	        else
                messages = uploadChanges(req);
	        
	        String acceptHeader = req.getHeader("Accept");
	        // The RDF branch is chosen whenever the header contains either type string, and it
	        // replies 200 even when the messages report a failure.
	        if (acceptHeader != null && 
	            (acceptHeader.contains(RdfHttpClient.TYPE_TURTLE) || acceptHeader.contains(RdfHttpClient.TYPE_BRDF)))
	        {
	            // return changes as an RDF response
	            resp.setStatus(HttpServletResponse.SC_OK);
	            writeMessagesAsRdf(resp, acceptHeader, messages);
	        }
	        else if (messages.isSuccess()) {
	            // return changes as an HTML response
                resp.setStatus(HttpServletResponse.SC_OK);
                writeMessagesAsHtml(resp, messages);
            }
	        else
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,messages.toString());
	    }
	    catch (Exception e) {
	        // The same text, including the stack trace, is logged and sent as the 500 error
	        // message.
	        String message = Log.appendStackTrace("Critical error during POST: ",e);
	        Log.error(this,1,message);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);           
	    }
	}
	
	private void writeMessagesAsHtml(HttpServletResponse resp,
            ConfigResponseList messages) throws IOException {
          PrintWriter writer = resp.getWriter();
          writer.print(messages.toString());
          writer.close();
	}

    public void writeMessagesAsRdf(HttpServletResponse resp, String acceptHeader, ConfigResponseList messages) throws IOException {
	    RdfWriter rdfWriter;
	    // If the header contains both types, binary RDF wins because it is tested first.
	    if (acceptHeader.contains(RdfHttpClient.TYPE_BRDF)) {
	        resp.setContentType(RdfHttpClient.TYPE_BRDF);
	        rdfWriter = new BinaryRdfWriter();
	    }
	    else {
	        resp.setContentType(RdfHttpClient.TYPE_TURTLE);
	        rdfWriter = new TurtleWriter(false);
	    }
	    
	    NmxRdfModel triples = RdfModelFactory.loadNmxRdfModel(10);
	    // Each message becomes one triple; the model is then serialised in full before anything is
	    // written to the output.
	    messagesToTriples(messages, triples);
	    ServletOutputStream outputStream = resp.getOutputStream();
	    byte[] responseBytes = triples.write(rdfWriter);
	    outputStream.write(responseBytes);
	    outputStream.close();
	}
	
	private ConfigResponseList uploadChanges(HttpServletRequest req) throws Exception {
	    if (Log.isDebug())
	        Log.debug(this, 2, "Uploading Changes from " + req.getRemoteHost());
	    InstrumentId instrumentId;
	    RdfReader reader;	    
	    // A multipart request takes the instrument ID from its form fields and the RDF from the
	    // uploaded file; otherwise the raw body and the request parameters are used.
	    if (MultipartForm.isMultipartForm(req)) {
	        MultipartForm multipartForm = new MultipartForm(req,MAX_FILE_SIZE,MAX_MEMORY_SIZE,null,null);
	        instrumentId = getInstrumentId(multipartForm.getParameterMap());	        
	        reader = RdfReaderWriterFactory.getReader(multipartForm.getFileContentAsBytes());
	    }
    	else {
    	    reader = createReaderFromPostBody(req);
    	    instrumentId = getInstrumentId(req);
    	}
	    
    	// An upload that produces no messages gets a single INFO "Success." message with activity
    	// ADD.
    	ConfigResponseList messages = new ConfigController().doUpload(instrumentId,reader);
        addInfoMessage(req,messages,ConfigResponse.ActivityType.ADD);
	    if (Log.isDebug())
	        Log.debug(this, 1, "Post Changes Successful: " +
	            messages.getString(ConfigResponseList.AMPERSAND_MESSAGE_BUILDER));
	    return messages;
	}
    
    private static RdfReader createReaderFromPostBody(HttpServletRequest req) throws IOException {
        byte[] fileContent = getBytesOfFileContent(req);
        return RdfReaderWriterFactory.getReader(fileContent);
    }
	
	/**
	 * A ProposeException's responses are returned as normal messages, so the client still gets a
	 * formatted reply; any other exception reaches doPost and becomes a 500.
	 */
	private ConfigResponseList sendPropose(HttpServletRequest req) throws Exception {
	    if (Log.isDebug())
	        Log.debug(this,7,"Proposing changes");
	    
	    RdfReader reader = createReaderFromPostBody(req);
        RdfModel changes = reader.getTriples();
        try {
            // Propose, accept and commit always act on the global service and ignore any
            // instrumentId parameter.
            return ConfigServiceFinder.getGlobal().propose(changes);
        }
        catch (ProposeException e) {
            Log.error(this,9,"Error during change proposition",e);
            return e.getConfigResponses();
        }
	}

	private ConfigResponseList sendAccept() throws Exception {
	    if (Log.isDebug())
	        Log.debug(this,8,"Trying to accept proposed changes");
	        
	    try {
            // Accept reads no request body; it acts on whatever was proposed earlier.
            return ConfigServiceFinder.getGlobal().accept();
        }
        catch (AcceptException e) {
            Log.error(this,9,"Proposed changes not accepted",e);
            return e.getConfigResponses();
        }
	}
	
	/**
	 * A ClassCastException from one message is logged and that item is skipped, so the remaining
	 * messages are still converted.
	 */
	private void messagesToTriples(ConfigResponseList messages, NmxRdfModel triples) {
        for (ConfigResponse response : messages) {
            try {
                triples.addTriple(response.getResponseTriple());
            }
            catch (ClassCastException e) {
                Log.error(this,10,"An item in messages was not a ConfigResponse!",e);
            }
        }
    }
	
	private ConfigResponseList sendCommit(HttpServletRequest req) throws Exception {
	    if (Log.isDebug())
	        Log.debug(this,4,"Committing changes");
	    
        ConfigResponseList infoAndWarnings;
        try {
            // When commit throws a CommitException its responses are returned straight away,
            // without the success message being added.
            infoAndWarnings = ConfigServiceFinder.getGlobal().commit();
        }
        catch (CommitException e) {
            Log.error(this,11,"Changes not committed",e);
            return e.getConfigResponses();
        }
        addInfoMessage(req,infoAndWarnings,ConfigResponse.ActivityType.COMMIT);

	    return infoAndWarnings;
	}
    
    /**
     * The success message is added only to an empty list, using the request URL as its subject; a
     * list that already has warnings is left unchanged.
     */
    private void addInfoMessage(HttpServletRequest req,ConfigResponseList responses,ConfigResponse.ActivityType activity) {
        if (responses.isEmpty()) {
            ConfigResponse response = new ConfigResponse(ConfigResponse.MessageType.INFO,
                    activity,
                    NmxString.get(req.getRequestURL().toString()),
                    "Configuration",
                    "Success.");
            responses.add(response);
        }
    }
	
	/**
	 * The name is the instrument ID, an underscore, the current time in the DateFormats filename
	 * format, then ".ttl".
	 */
	private String getDefaultFileName(InstrumentId id) {
		String date = DateFormats.getFileName().format(new Date(System.currentTimeMillis()));
		return id + "_" + date + ".ttl";
	}
}
