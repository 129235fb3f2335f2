package com.galnelor.air.connect;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.serialization.SerializationReader;
import com.galnelor.air.connect.serialization.SerializationWriter;
import com.galnelor.air.connect.service.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes remote service calls: the POST body holds the client version, the service name, the
 * method name and the parameter list; the answer holds the result as one value. A failed call
 * answers 500 with the exception's simple class name and message.
 */
public class ServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final ClassRegistry classRegistry;

	public ServiceServlet(ClassRegistry classRegistry) {
		this.classRegistry = classRegistry;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			SerializationReader reader = new SerializationReader(request.getInputStream(), classRegistry);
			int clientVersion = (Integer) reader.readValue();
			String serviceName = (String) reader.readValue();
			String method = (String) reader.readValue();
			List<Object> parameters = (List<Object>) reader.readValue();
			Object value = ServiceRegistry.getInstance().invokeMethod(clientVersion, serviceName, method, parameters);
			new SerializationWriter(result).writeValue(value);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/plain;charset=utf-8");
			response.getWriter().print(e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
			return;
		}
		response.setContentType("application/octet-stream");
		response.setContentLength(result.size());
		result.writeTo(response.getOutputStream());
	}

}
