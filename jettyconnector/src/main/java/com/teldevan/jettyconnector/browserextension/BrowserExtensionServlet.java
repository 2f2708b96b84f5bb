/*
 * Serves the HTTP side of the browser extension. It returns files from a fixed content folder for
 * single-segment paths. /getAllMessages returns the log text for a context by joining the
 * handler's context buffer with every request buffer whose id maps to that context in
 * EclipseConnector.requestIdContexts. Any other request gets a placeholder text.
 */
package com.teldevan.jettyconnector.browserextension;

import com.teldevan.jettyconnector.EclipseConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BrowserExtensionServlet extends HttpServlet {
    
	/**
	 * Copies the file in 4 KB chunks until read returns -1, closes the file in finally, and
	 * flushes the response stream without closing it.
	 */
	private void sendResponseFile(HttpServletResponse resp, String filePath) throws IOException {
		OutputStream output = resp.getOutputStream();
		FileInputStream file = new FileInputStream(filePath);
		try {
			byte[] buffer = new byte[1024 * 4];
			int i;
			do {
				i = file.read(buffer);
				if (i > 0)
					output.write(buffer, 0, i);
			} while (i > 0);
		} finally {
			file.close();
		}
		output.flush();
	}
	
	/**
	 * Compares canonical paths, so ".." segments are resolved before the check; the appended
	 * separator stops a sibling such as "content2" from matching "content". An IOException rejects
	 * the file.
	 */
	private static boolean isInsideFolder(File file, File folder) {
		try {
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
		if (req.getRequestURI().equals("/updates.json")) {
			sendResponseFile(resp, "c:/+Dev.User/Xjfw-DevEnv/workspace/JettyServerPlugin/content/updates.json");
			return;
		} else if (!req.getRequestURI().substring(1).contains("/")) {
			String fileName = "c:/+Dev.User/Xjfw-DevEnv/workspace/JettyServerPlugin/content/" + req.getRequestURI().substring(1);
			File file = new File(fileName);
			File contentFolder = new File("c:/+Dev.User/Xjfw-DevEnv/workspace/JettyServerPlugin/content");
			// A missing file falls through to the message and placeholder handling rather than
			// answering 404.
			if (file.isFile() && isInsideFolder(file, contentFolder)) {
				sendResponseFile(resp, file.getAbsolutePath());
				return;
			}
		}
		// Without a "context" parameter, this request also falls through to the placeholder.
		if (req.getRequestURI().equals("/getAllMessages") && req.getParameter("context") != null) {
			resp.setContentType("text/html; charset=utf-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			String context = req.getParameter("context");
			PrintWriter out = resp.getWriter();
			String responseMessage = BrowserExtensionHandler.contextMessages.get(context);
			boolean printLineEnd = false;
			if (responseMessage != null) {
				out.println(responseMessage);
				printLineEnd = true;
			}
			// A "<BR>" is written before request buffers only when the context buffer was printed;
			// request buffers follow one another separated only by println's line break.
			Set<Long> requestIds = EclipseConnector.requestIdContexts.keySet();
			for (Long requestId: requestIds) {
				if (EclipseConnector.requestIdContexts.get(requestId).equals(context)) {
					responseMessage = BrowserExtensionHandler.messages.get(requestId);
					if (responseMessage != null) {
						if (printLineEnd)
							out.println("<BR>");
						out.println(responseMessage);
					}
				}
			}
			return;
		}
		resp.setContentType("text/html; charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();
		out.println("XXX");
	}
}
