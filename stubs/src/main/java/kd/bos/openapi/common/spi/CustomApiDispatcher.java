package kd.bos.openapi.common.spi;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's OpenAPI dispatcher: creates the ICustomApiServlet named by the init
 * parameter "api" once and hands it every request, whatever its method.
 */
public class CustomApiDispatcher extends HttpServlet {
    private ICustomApiServlet api;

    @Override
    public void init() throws ServletException {
        try {
            api = (ICustomApiServlet) Class.forName(getInitParameter("api")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        api.doAction(request, response);
    }
}
