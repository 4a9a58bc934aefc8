/*
 * Stand-in for the common part of the services of the IBM Emptoris SoftLayer client, which is not
 * available: it builds a request of SoftLayer's REST API (the service's URL, object mask, result
 * limit, JSON parameters) and sends it on the connection. No connection of the stand-in answers
 * (SoftLayer cannot be reached; a preview connection only records), so a call yields no objects.
 */
package com.ibm.emptoris.softlayer.services;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

import com.ibm.emptoris.softlayer.provider.SoftLayerConnection;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectCreateException;
import com.ibm.emptoris.softlayer.provider.exception.SoftLayerObjectReadException;

abstract class SoftLayerService {

    private static final String NL = "\r\n";

    private final SoftLayerConnection connection;

    private final String service;

    private final Integer id;

    SoftLayerService(SoftLayerConnection connection, String service, Integer id) {
        this.connection = connection;
        this.service = service;
        this.id = id;
    }

    /** GET of a method of the service (of the object with the service's id, if any) */
    void get(String method, Collection<String> objectMask, Integer start, Integer stop)
            throws SoftLayerObjectReadException {
        StringBuilder query = new StringBuilder();
        if (objectMask != null) {
            query.append("objectMask=mask[").append(StringUtils.join(objectMask, ';')).append(']');
        }
        if (start != null && stop != null) {
            query.append(query.length() > 0 ? "&" : "").append("resultLimit=").append(start).append(',')
                    .append(stop - start + 1);
        }
        try {
            connection.send("GET", url(method, query.toString()), null);
        } catch (IOException e) {
            throw new SoftLayerObjectReadException(e.getMessage(), e);
        }
    }

    /** POST of a method of the service with its parameters as JSON */
    void post(String method, Object... parameters) throws SoftLayerObjectCreateException {
        StringBuilder data = new StringBuilder("{").append(NL).append("    \"parameters\": ");
        json(data, parameters, "    ");
        data.append(NL).append('}');
        try {
            connection.send("POST", url(method, ""), data.toString());
        } catch (IOException e) {
            throw new SoftLayerObjectCreateException(e.getMessage(), e);
        }
    }

    private URL url(String method, String query) throws MalformedURLException {
        return new URL(SoftLayerConnection.API_URL + service + (id != null ? "/" + id : "") + "/" + method + ".json"
                + (query.length() > 0 ? "?" + query : ""));
    }

    /** writes a value as JSON: a data type's set properties as an object, arrays as arrays */
    private static void json(StringBuilder out, Object value, String indent) {
        if (value instanceof String) {
            out.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r")).append('"');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            out.append('[');
            for (int i = 0; i < items.length; i++) {
                out.append(i > 0 ? "," : "").append(NL).append(indent).append("    ");
                json(out, items[i], indent + "    ");
            }
            out.append(NL).append(indent).append(']');
        } else if (value == null) {
            out.append("null");
        } else {
            out.append('{');
            boolean first = true;
            for (Field f : value.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object v;
                try {
                    v = f.get(value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (v != null) {
                    out.append(first ? "" : ",").append(NL).append(indent).append("    \"").append(f.getName())
                            .append("\": ");
                    json(out, v, indent + "    ");
                    first = false;
                }
            }
            out.append(NL).append(indent).append('}');
        }
    }
}
