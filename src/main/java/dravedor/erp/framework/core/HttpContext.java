/*
 * Keeps the servlet request and response of the current thread. ServiceServlet binds them when a
 * request starts and unbinds them when it ends.
 */
package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 *  当前线程的HTTP请求上下文
 */
public class HttpContext {
	/**
	 * withInitial makes current() always return an object; on an unbound thread its request and
	 * response are null.
	 */
	private static final ThreadLocal<HttpContext> context = ThreadLocal.withInitial(HttpContext::new);

	private HttpServletRequest request;
	private HttpServletResponse response;

	public static HttpContext current() {
		return context.get();
	}

	public static void bind(HttpServletRequest request, HttpServletResponse response) {
		HttpContext httpContext = current();
		httpContext.request = request;
		httpContext.response = response;
	}

	public static void unbind() {
		// Removes the thread's instance so a pooled thread does not keep the previous request. The
		// next current() creates a new, empty one.
		context.remove();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
}
