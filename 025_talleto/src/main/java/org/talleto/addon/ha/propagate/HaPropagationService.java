package org.talleto.addon.ha.propagate;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.spring.ReloadableBean;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.jalrenor.config.BroadcastChannel;

/**
 * interface to verify HA propagation
 */
public interface HaPropagationService extends BroadcastChannel, ReloadableBean {

    /**
     * compares between the given token and the currently set token
     *
     * @param tokenFromRequest the token from the request
     * @return true if tokenFromRequest equals the current token, else false
     */
    boolean verifyHaPropagationToken(@Nullable String tokenFromRequest);

    /**
     * Send request to relevant artifactory servers
     *
     * @param requestConf which properties to propagate
     * @return list of PropagateResponse with the response of each send request
     */
    @Nonnull
    List<PropagateResponse> propagate(PropagationConfig requestConf);

    /**
     * @return true if current member can propagate
     */
    boolean validateCurrentMember();

    /**
     * @param member to propagate to
     * @return true if current member can propagate to the specified {@param member}.
     */
    boolean validateCanPropagateTo(ArtifactoryServer member);


    /**
     * Shutdown channel service and clear bean
     */
    void destroy();
}
