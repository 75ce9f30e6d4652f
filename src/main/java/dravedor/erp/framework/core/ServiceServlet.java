/*
 * Single entry servlet. It prepares per-request thread state and selects the data area. It then
 * either returns the cached compressed GOT model, or calls a method of a registered service
 * interface by reflection with JSON arguments and writes the JSON result. A failure in any step
 * becomes a 500 response carrying the error message as plain text. Thread variables are cleared
 * again after each request, so nothing one request sets survives into the next on that thread.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/*
 *	服务调用：POST /service/<接口>/<方法>，请求体为参数的JSON数组；GET /got 取GOT模型压缩JSON
 */
public class ServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ServiceServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 先清除线程上残留的变量（如WebSocket端点配置），请求之间互不可见
		ThreadLocalManager.clear();
		HttpContext.bind(request, response);
		try {
			// The X-Data-Area header selects the data area; a blank or missing header means
			// DataAreaManager's default.
			String dataArea = request.getHeader("X-Data-Area");
			DataAreaHelper.setCurrentDataArea(StringUtils.isNotBlank(dataArea) ? dataArea
					: ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea());
			// In the root context the context path is empty, so path equals the request URI, e.g.
			// "/service/Xyz/abc".
			String path = request.getRequestURI().substring(request.getContextPath().length());
			if ("GET".equals(request.getMethod()) && "/got".equals(path)) {
				// Blocks until the cached future holds the bytes. If nothing is cached under that
				// key, the failure reaches the catch block and becomes a 500.
				byte[] gotBytes = ((Future<byte[]>) CacheHelper.getGlobalCache(GOTManager.class, "GOTBytes")).get();
				response.setContentType("application/json;charset=UTF-8");
				// The bytes are written as they are, so this header tells clients they are already
				// gzip-compressed.
				response.setHeader("Content-Encoding", "gzip");
				response.getOutputStream().write(gotBytes);
			} else if ("POST".equals(request.getMethod()) && path.startsWith("/service/")) {
				// The part after "/service/" names the interface and the method; the whole body is
				// read as UTF-8 text.
				String result = invokeService(path.substring("/service/".length()),
						IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
				response.setContentType("application/json;charset=UTF-8");
				response.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
			} else {
				// Any other method or path gets 404.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			// Reflective calls wrap the service's own exception, so it is unwrapped to report the
			// real cause.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			log.warn(String.format("服务调用错误：%s", request.getRequestURI()), cause);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/plain;charset=UTF-8");
			// String.valueOf turns a missing message into the text "null".
			response.getOutputStream().write(String.valueOf(cause.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			HttpContext.unbind();
			ThreadLocalManager.clear();
		}
	}

	private String invokeService(String servicePath, String body) throws Exception {
		// Example: "Xyz/abc" splits into two names. "Xyz" and "a/b/c" give one and three and are
		// rejected, and so is "Xyz/", because split drops the trailing empty part.
		String[] names = servicePath.split("/");
		if (names.length != 2) {
			throw new IllegalArgumentException(String.format("无效的服务路径：%s", servicePath));
		}
		// Only interfaces in the services package can be named. An unknown name throws
		// ClassNotFoundException, which becomes a 500.
		Class<?> serviceInterface = Class.forName("dravedor.erp.framework.services." + names[0]);
		Object service = ObjectContainer.getInstance(serviceInterface);
		// A non-interface class, or an interface with no registered implementation, is reported as
		// missing.
		if (!serviceInterface.isInterface() || service == null) {
			throw new IllegalArgumentException(String.format("服务%s不存在", names[0]));
		}
		// An empty body means no arguments.
		JSONArray args = StringUtils.isBlank(body) ? new JSONArray() : JSON.parseArray(body);
		for (Method method : serviceInterface.getMethods()) {
			// Methods match by name and argument count only. Among overloads with the same count,
			// the first one getMethods returns is used, and that order is unspecified.
			if (method.getName().equals(names[1]) && method.getParameterCount() == args.size()) {
				Object[] parameters = new Object[args.size()];
				for (int i = 0; i < parameters.length; i++) {
					// Each JSON element is converted to the declared generic parameter type, so a
					// List<String> parameter receives String elements.
					parameters[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
				}
				UserSession userSession = UserSession.current();
				if (userSession != null) {
					// Stamps the call start on the current session, if there is one.
					userSession.setLastCallPrefix(System.currentTimeMillis());
				}
				Object result = method.invoke(service, parameters);
				// Read again so the end stamp goes to whichever session is current after the call.
				userSession = UserSession.current();
				if (userSession != null) {
					userSession.setLastCallSuffix(System.currentTimeMillis());
				}
				// A null result serializes to "null".
				return JSON.toJSONString(result);
			}
		}
		// Reached when no method has both the requested name and the given number of arguments.
		throw new IllegalArgumentException(String.format("服务%s不存在%s个参数的方法%s", names[0], args.size(), names[1]));
	}
}
