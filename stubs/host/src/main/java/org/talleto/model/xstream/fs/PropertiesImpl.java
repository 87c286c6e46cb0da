// Stand-in for the server core: the properties of an item, as the core builds them.
package org.talleto.model.xstream.fs;

import org.talleto.md.Properties;

public class PropertiesImpl extends Properties {
}
