// Stand-in for the server core: the central configuration service as the core's own services see it.
package org.talleto.config;

import org.talleto.api.config.CentralConfigService;

public interface InternalCentralConfigService extends CentralConfigService {
}
