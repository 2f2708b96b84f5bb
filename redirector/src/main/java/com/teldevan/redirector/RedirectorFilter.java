/*
 * Decides per request, from a keystore file that is reloaded on every call, whether the requested
 * host name has an unexpired certificate stored under its own alias. If it does, plain HTTP is
 * redirected to the same path and query over HTTPS, and HTTPS requests get a 404 naming the host.
 * Otherwise the host name and a reason are stored as request attributes and the request is
 * forwarded to /index.jsp. The filter chain is never continued, so every request ends in one of
 * these three responses.
 */
package com.teldevan.redirector;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectorFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
	{
		try
		{
			File file = new File(com.teldevan.jettyconnector.JettyServer.workspace + "/jetty.jks");
			// Stays null when the file is absent, which later selects the "keystore not found"
			// message.
			KeyStore keystore = null;
			
			if(file.exists())
			{
				java.io.FileInputStream instream = new java.io.FileInputStream(file);
				try
				{
			        keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			        String password = com.teldevan.jettyconnector.JettyServer.keystorePassword;
			        keystore.load(instream, password.toCharArray());
				}
				finally
				{
					// Closing in finally releases the file handle even when loading throws, for
					// example on a wrong password.
					instream.close();
				}
			}
	
			HttpServletRequest httpServletRequest = (HttpServletRequest) request;
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			// A valid, unexpired certificate exists for this host: plain HTTP gets redirected to HTTPS
			if (keystore != null && keystore.containsAlias(httpServletRequest.getServerName()) && ((X509Certificate)keystore.getCertificate(httpServletRequest.getServerName())).getNotAfter().after(new java.util.Date()))
			{
				if (httpServletRequest.getScheme().equals("https"))
				{
					httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
					httpServletResponse.getWriter().write("No context handles " + httpServletRequest.getServerName());
				}
				else
				{
					httpServletResponse.sendRedirect("https://" + httpServletRequest.getServerName() + httpServletRequest.getRequestURI() + (httpServletRequest.getQueryString() == null ? "" : "?" + httpServletRequest.getQueryString()));
				}
			}
			else
			{
				httpServletRequest.setAttribute("domain", httpServletRequest.getServerName());
				httpServletRequest.setAttribute("password", com.teldevan.jettyconnector.JettyServer.keystorePassword);
				if (keystore == null)
				{
					httpServletRequest.setAttribute("error", "keystore not found");
				}
				else
				{
					if (!keystore.containsAlias(httpServletRequest.getServerName()))
						httpServletRequest.setAttribute("error", httpServletRequest.getServerName() + " not found in keystore");
					else
					{
						// Reached only when the alias exists, so the expiry test picks between the
						// two remaining messages.
						if (!((X509Certificate)keystore.getCertificate(httpServletRequest.getServerName())).getNotAfter().after(new java.util.Date()))
							httpServletRequest.setAttribute("error", "certificate found, but expired");
						else
							httpServletRequest.setAttribute("error", "unknown error");
					}
				}
				httpServletRequest.getRequestDispatcher("/index.jsp").forward(httpServletRequest, httpServletResponse);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			// Any failure, including keystore loading errors, reaches the container as a
			// ServletException.
			throw new ServletException(e);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
	}
	
	@Override
	public void destroy()
	{
	}
}
