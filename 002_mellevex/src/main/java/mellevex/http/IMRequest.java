package mellevex.http;

import mellevex.lists.ListDescriptor;

import javax.servlet.http.HttpServletRequest;

/**
 * Access to the parameters of a request.
 */
public class IMRequest {
    private final HttpServletRequest m_request;

    public IMRequest(HttpServletRequest request) {
        m_request = request;
    }

    /**
     * @return all values of the parameter, null when it is missing
     */
    public String[] digUpVals(String name) {
        // An empty array and null are both possible; callers must handle both.
        return m_request.getParameterValues(name);
    }

    /**
     * @return the list of the request: the folder cFolder (user/folder), if any
     */
    public ListDescriptor getListDescriptor() {
        // With no cFolder parameter the descriptor gets null.
        return new ListDescriptor(m_request.getParameter("cFolder"));
    }
}
