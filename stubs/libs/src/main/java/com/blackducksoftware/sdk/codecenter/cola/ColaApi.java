// Stand-in for the Code Center SDK (com.blackducksoftware.sdk.codecenter, not on Maven Central): the catalog (component versions) and the knowledge base (components and their releases).
package com.blackducksoftware.sdk.codecenter.cola;

import java.util.List;

import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionOrIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentPageFilter;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseNameVersionToken;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;

public interface ColaApi {
    Component getCatalogComponent(ComponentNameVersionOrIdToken token) throws SdkFault;

    KbComponent getKbComponent(KbComponentIdToken id) throws SdkFault;

    KbComponentRelease getKbComponentRelease(KbComponentReleaseNameVersionToken token) throws SdkFault;

    List<KbComponentRelease> getKbComponentReleases(KbComponentIdToken id) throws SdkFault;

    List<KbComponent> searchKbComponents(String searchText, boolean includeDeprecated, KbComponentPageFilter filter)
            throws SdkFault;
}
