/*
 * Holds the five connection settings of a request as one value, with the password decoded, and
 * serves as the key of the connection cache in Main. Equality and hashing cover all five fields.
 * Two requests that carry the same password, one encoded and one plain, therefore map to the same
 * cached connection.
 */
package de.cyletix.wms.hanaproxy;

import java.util.Objects;

public class ConnectionInfo {
    public final String host;
    public final String port;
    public final String user;
    public final String pass;
    public final String schema;

    public ConnectionInfo(Request request) {
        host = request.host;
        port = request.port;
        user = request.user;
        pass = Obfuscation.deObfuscateIfNeeded(request.password);
        schema = request.schema;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final ConnectionInfo ci = (ConnectionInfo) obj;
        return host.equals(ci.host) && port.equals(ci.port) &&
                user.equals(ci.user) && pass.equals(ci.pass) && schema.equals(ci.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, user, pass, schema);
    }
}
