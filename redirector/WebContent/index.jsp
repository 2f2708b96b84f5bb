<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>${domain}</title></head>
<body>
<h1>${domain}</h1>
<p>${error}</p>
<p>Add a certificate for ${domain} to <%= com.teldevan.jettyconnector.JettyServer.workspace %>/jetty.jks with the password ${password}:</p>
<pre>keytool -genkeypair -keyalg RSA -validity 365 -alias ${domain} -dname "CN=${domain}" -ext "SAN=dns:${domain}" -keystore "<%= com.teldevan.jettyconnector.JettyServer.workspace %>/jetty.jks" -storepass ${password} -keypass ${password}</pre>
</body>
</html>
