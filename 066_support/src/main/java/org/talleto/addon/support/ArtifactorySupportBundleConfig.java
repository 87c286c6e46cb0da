package org.talleto.addon.support;

import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.joda.time.DateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A support bundle request as this server takes it (created now unless given).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactorySupportBundleConfig {
    private String id;
    private String name;
    private String description;
    @Builder.Default
    private String created = DateTime.now().toString();
    private SupportBundleParameters parameters;

    /**
     * The common bundle model of this request, in progress.
     */
    public SupportBundleConfig toCommonSupportBundleModel() {
        return SupportBundleConfig.builder()
                .id(id)
                .name(name)
                .description(description)
                .created(created)
                .parameters(parameters)
                .status(BundleCreationStatus.IN_PROGRESS)
                .build();
    }
}
