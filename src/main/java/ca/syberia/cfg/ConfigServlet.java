/*
 * Serves one instrument's configuration over HTTP as Turtle, and accepts uploaded changes and
 * commits. A GET with a Download or share parameter streams the whole model as a file named from
 * the instrument id and the current time. Other GETs return the whole model when metadata=true and
 * only the data triples otherwise. A POST whose path info is /commit commits pending changes, and
 * any other POST is parsed as RDF and handed to a new ConfigController. Each handler fetches the
 * model or service through ConfigServiceFinder at request time, so that service must be running
 * before the first request.
 */
package ca.syberia.cfg;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.rdf.RdfReaderWriterFactory;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.JettyServletApp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;

public class ConfigServlet extends HttpServlet {

	/**
	 * Compared case-insensitively with the request's path info, so /COMMIT also commits; a null
	 * path info never matches and falls through to an upload.
	 */
	private static final String COMMIT_PATH = "/commit";



    /**
     * Standalone start: this servlet answers every path under /config on the port named by
     * JettyServletApp.PORT_PROPERTY, or its default.
     */
    public static void main(String[] args) {		
        ServletHandler servlet = new ServletHandler();
        SocketListener listener = new SocketListener();
        HttpServer server = new HttpServer();
        HttpContext context = server.getContext("/config");
                    
        // add the servlet handler                            
        servlet.addServlet("Default", "/*", "ca.syberia.cfg.ConfigServlet");
        context.addHandler(servlet);
                    
        // add the listener
        listener.setPort(Integer.getInteger(JettyServletApp.PORT_PROPERTY, JettyServletApp.DEFAULT_PORT));
        server.addListener(listener);
                    
        // add the context
        server.addContext(context);
                    
        // just listen
        try
        {
        // Sets up the configuration service as the program's start does.
        GlobalConfigService global = ConfigServletApp.startConfigService();
        server.start();
        // Runs only after server.start succeeds; a failure in either step is printed and main
        // returns.
        global.initAfterSystemStartupComplete();
        System.out.println("Waiting for requests...");
        }
        catch (Exception e1) {
        	e1.printStackTrace();
            System.out.println("Configuration: Problem starting Server: " + e1);
        }
    }


	private ConfigurationRdfModelReadOnly getCurrentRdf() {
		return ConfigServiceFinder.get().getRdf();
	}
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
			// Either parameter, with any value, branches off before getWriter is called, because
			// the download writes through the output stream and a servlet response cannot use
			// both.
			if (req.getParameter("Download") != null || req.getParameter("share") != null) {
				doConfigDownload(resp);
				return;
			}
            PrintWriter respW;
            respW = resp.getWriter();
            boolean metadata = false;
            StringBuffer answer = new StringBuffer();
            String filename = "configData";
            // Only the value true, in any letter case, selects metadata.
            if (req.getParameter("metadata") != null
                    && req.getParameter("metadata").compareToIgnoreCase(
                            "true") == 0)
                metadata = true;

            if (Log.isDebug())
                Log.debug(this, 1, "Request for: "
                        + (metadata ? "metadata"
                                : "data"));

            ConfigurationRdfModelReadOnly theConfig = getCurrentRdf();

            TurtleWriter turtler = new TurtleWriter(false);
            if (metadata) {
                // The bytes become a String with the platform default charset.
                answer.append(new String(turtler.write(theConfig)));
                filename = "configMetaData";
            } else
                answer.append(new String(turtler.write(theConfig.getDataTriples())));

            resp.setContentType("text/turtle");
            resp.setHeader("content-disposition",
                    "attachment; filename=" + filename);

            respW.print(answer);
            resp.setStatus(HttpServletResponse.SC_OK);
            respW.flush();

            if (Log.isDebug())
                Log.debug(this, 4, "Wrote response");
        } catch (Exception e) {
            Log.error(this, 5,
                    "ConfigServlet.doGet critical error: ", e);
            // Output already written is not undone; status and content type take effect only if
            // the response is not yet committed.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/plain");
        }
    }
    
	/**
	 * Errors while writing the model propagate to doGet's catch, but errors from flushing or
	 * closing are only logged.
	 */
	private void doConfigDownload(HttpServletResponse resp)
			throws IOException, Exception {
		OutputStream OS = resp.getOutputStream();

		if (OS == null) {
			Log.error(this, 2, "Output stream for HTTP Response is null.");
			return;
		}

		resp.setContentType("application/octet-stream");
		resp.setHeader("content-disposition", "attachment; filename=" + getDefaultFileName());

		ConfigurationRdfModelReadOnly rdf = getCurrentRdf();
		TurtleWriter tw = new TurtleWriter(false);
		byte[] aResp = rdf.write(tw);
		OS.write(aResp);

		try {
			OS.flush();
			OS.close();
		} catch (IOException exc) {
			Log.error(this, 3, "closing stream", exc);
		}
	}
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String path = req.getPathInfo();
			if (COMMIT_PATH.equalsIgnoreCase(path)) {
	            sendCommit(resp);
			} else {
				uploadChanges(req, resp);
			}
        } catch (Exception e) {
            Log.error(this, 1, "Critical error during POST: ", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/plain");
        }
    }
    
	/**
	 * Reads the body, sized by Content-Length, into a buffer and lets RdfReaderWriterFactory pick
	 * a reader for those bytes. It then returns the text of doUpload's result for this instrument.
	 */
	private void uploadChanges(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		if (Log.isDebug())
			Log.debug(this, 2, "Uploading Changes");
		PrintWriter respW = resp.getWriter();

		try {
			// load up all the data into a byte array
			DataBuffer db = new DataBuffer(req.getInputStream(), req
					.getContentLength());
			ConfigController configController = new ConfigController();
			String values = configController.doUpload(MyInstrumentId.get(), RdfReaderWriterFactory.getReader(db.getBuffer())).toString();
			respW.print(values);
			resp.setStatus(HttpServletResponse.SC_OK);
			respW.close();
		} catch (Exception e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			respW.print(e.toString());
			respW.close();
			Log.warning(this, 3, "Config Post Failed", e);
			return;
		}

		if (Log.isDebug())
			Log.debug(this, "Post Changes Successful");
	}
    
	private void sendCommit(HttpServletResponse resp) throws Exception {
		String values = "";
		PrintWriter respW = resp.getWriter();

		if(Log.isDebug()) {
			Log.debug(this, 4, "Committing changes");
		}
		
		try {
			values = ConfigServiceFinder.get().commit().toString();
			resp.setStatus(HttpServletResponse.SC_OK);
			respW.print(values);
			respW.close();
		} catch (Exception e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			respW.print(e.toString());
			respW.close();
			Log.error(this, 5, "Commit Failed", e);
		}
	}

	/**
	 * With id Network:Station01 the name is Network:Station01_, then the current time in
	 * DateFormats.getFileName()'s format, then .cfg.
	 */
	private String getDefaultFileName() {
		String date = DateFormats.getFileName().format(new Date(System.currentTimeMillis()));
		String instr = MyInstrumentId.get().getString();
		return instr + "_" + date + ".cfg";
	}
}
