// Stand-in for the host's server credentials type.
package org.bravibex.tm.domain.servers;

public interface Credentials {
}
