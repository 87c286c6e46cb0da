// Stand-in for the server core: how a Maven local names snapshot versions it stores.
package org.talleto.descriptor.repo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum SnapshotVersionBehavior {
    @XmlEnumValue("unique") UNIQUE,
    @XmlEnumValue("non-unique") NONUNIQUE,
    @XmlEnumValue("deployer") DEPLOYER
}
