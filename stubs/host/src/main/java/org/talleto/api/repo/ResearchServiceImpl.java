// Stand-in for the server core: its research service, as a bean for the add-ons that take one.
package org.talleto.api.repo;

import org.springframework.stereotype.Service;

@Service
public class ResearchServiceImpl implements ResearchService {
}
