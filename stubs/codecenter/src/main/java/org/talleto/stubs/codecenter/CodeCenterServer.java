// Stand-in for the governance server (Black Duck Code Center), on 127.0.0.1: answers the Code Center SDK stand-in's calls from what it is told (catalog and knowledge-base components, external id mappings, vulnerabilities, applications, users) and keeps the requests created on it.
package org.talleto.stubs.codecenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeFactory;

import com.blackducksoftware.sdk.codecenter.application.ApplicationApi;
import com.blackducksoftware.sdk.codecenter.application.data.Application;
import com.blackducksoftware.sdk.codecenter.application.data.ApplicationIdToken;
import com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionOrIdToken;
import com.blackducksoftware.sdk.codecenter.application.data.ApplicationNameVersionToken;
import com.blackducksoftware.sdk.codecenter.attribute.AttributeApi;
import com.blackducksoftware.sdk.codecenter.cola.ColaApi;
import com.blackducksoftware.sdk.codecenter.cola.data.Component;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionOrIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.ComponentNameVersionToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentPageFilter;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseNameVersionToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseNameToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseSummary;
import com.blackducksoftware.sdk.codecenter.cola.data.LicenseIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.LicenseNameToken;
import com.blackducksoftware.sdk.codecenter.cola.data.LicenseSummary;
import com.blackducksoftware.sdk.codecenter.common.data.ApprovalStatusEnum;
import com.blackducksoftware.sdk.codecenter.common.data.PageFilter;
import com.blackducksoftware.sdk.codecenter.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.codecenter.externalid.data.CatalogComponentVersionObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectType;
import com.blackducksoftware.sdk.codecenter.externalid.data.KbComponentObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.KbComponentReleaseObjectKey;
import com.blackducksoftware.sdk.codecenter.fault.ErrorCode;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.blackducksoftware.sdk.codecenter.integration.IntegrationApi;
import com.blackducksoftware.sdk.codecenter.integration.data.ExternalIdResolutionRequest;
import com.blackducksoftware.sdk.codecenter.request.RequestApi;
import com.blackducksoftware.sdk.codecenter.request.data.RequestApplicationComponentOrIdToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestApplicationComponentToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestCreate;
import com.blackducksoftware.sdk.codecenter.request.data.RequestIdToken;
import com.blackducksoftware.sdk.codecenter.request.data.RequestSummary;
import com.blackducksoftware.sdk.codecenter.request.data.RequestUpdate;
import com.blackducksoftware.sdk.codecenter.user.UserApi;
import com.blackducksoftware.sdk.codecenter.user.data.User;
import com.blackducksoftware.sdk.codecenter.user.data.UserIdToken;
import com.blackducksoftware.sdk.codecenter.user.data.UserNameToken;
import com.blackducksoftware.sdk.codecenter.user.data.UserPageFilter;
import com.blackducksoftware.sdk.codecenter.vulnerability.VulnerabilityApi;
import com.blackducksoftware.sdk.codecenter.vulnerability.data.VulnerabilityPageFilter;
import com.blackducksoftware.sdk.codecenter.vulnerability.data.VulnerabilitySummary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The server as the SDK stand-in calls it: each call is a POST to a port's URL whose body names the API interface,
 * the method and its arguments (Java-serialized); the answer is the result or the fault. Calls with other credentials
 * than the server's user are refused (401). The catalog, knowledge base, external id mappings, vulnerabilities,
 * applications and users are what the caller adds ({@link #addCatalogComponent} ...); the requests are those created
 * over the request API, with the approval status the caller sets ({@link #setApprovalStatus}).
 */
public class CodeCenterServer implements AutoCloseable {

    private final String user;
    private final String password;
    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();

    private final Map<String, Component> catalog = new LinkedHashMap<>();
    private final Map<String, KbComponent> kbComponents = new LinkedHashMap<>();
    private final Map<String, KbComponentRelease> kbReleases = new LinkedHashMap<>();
    private final Map<String, CodeCenterObjectKey> mappings = new LinkedHashMap<>();
    private final Map<String, List<VulnerabilitySummary>> vulnerabilities = new LinkedHashMap<>();
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<RequestSummary> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object> apis = new LinkedHashMap<>();

    /**
     * Starts the server on 127.0.0.1 (port 0: any free port) for the one user it knows.
     */
    public CodeCenterServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        addUser(user);
        apis.put(ColaApi.class.getName(), new Cola());
        apis.put(VulnerabilityApi.class.getName(), new Vulnerabilities());
        apis.put(ExternalIdApi.class.getName(), new ExternalIds());
        apis.put(ApplicationApi.class.getName(), new Applications());
        apis.put(UserApi.class.getName(), new Users());
        apis.put(RequestApi.class.getName(), new Requests());
        apis.put(AttributeApi.class.getName(), new AttributeApi() {
        });
        apis.put(IntegrationApi.class.getName(), new Integration());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- what the server is told

    public synchronized User addUser(String name) {
        User user = new User();
        user.setId(token(new UserIdToken(), "user-" + ids.incrementAndGet()));
        UserNameToken nameToken = new UserNameToken();
        nameToken.setName(name);
        user.setName(nameToken);
        users.put(user.getId().getId(), user);
        return user;
    }

    /**
     * A component version of the catalog with its declared licences.
     */
    public synchronized Component addCatalogComponent(String name, String version, String... licenses) {
        Component component = new Component();
        component.setId(token(new ComponentIdToken(), "component-" + ids.incrementAndGet()));
        component.setName(name);
        component.setVersion(version);
        component.setDescription(name + " " + version);
        component.setHomepage("http://127.0.0.1/" + name);
        List<LicenseSummary> declared = new ArrayList<>();
        for (String license : licenses) {
            LicenseSummary summary = new LicenseSummary();
            summary.setId(token(new LicenseIdToken(), "license-" + license));
            LicenseNameToken nameToken = new LicenseNameToken();
            nameToken.setName(license);
            summary.setNameToken(nameToken);
            declared.add(summary);
        }
        component.setDeclaredLicenses(declared);
        catalog.put(component.getId().getId(), component);
        return component;
    }

    /**
     * A component of the knowledge base with its declared licences.
     */
    public synchronized KbComponent addKbComponent(String name, String... licenses) {
        KbComponent component = new KbComponent();
        component.setId(token(new KbComponentIdToken(), "kb-" + ids.incrementAndGet()));
        component.setName(name);
        component.setDescription("<p>" + name + "</p>");
        component.setHomepage("http://127.0.0.1/kb/" + name);
        component.setDeclaredLicenses(kbLicenses(licenses));
        kbComponents.put(component.getId().getId(), component);
        return component;
    }

    /**
     * A release (version) of a knowledge-base component, with its component's licences.
     */
    public synchronized KbComponentRelease addKbRelease(KbComponent component, String version) {
        KbComponentRelease release = new KbComponentRelease();
        release.setId(token(new KbComponentReleaseIdToken(), "kb-release-" + ids.incrementAndGet()));
        release.setComponentId(component.getId());
        release.setName(component.getName());
        release.setVersion(version);
        release.setDescription(component.getDescription());
        release.setHomepage(component.getHomepage());
        release.setDeclaredLicenses(component.getDeclaredLicenses());
        kbReleases.put(release.getId().getId(), release);
        return release;
    }

    /**
     * Maps an external id of a namespace (e.g. "maven", "g:a:v") to a catalog component version.
     */
    public synchronized void mapExternalId(String namespace, String externalId, Component component) {
        CatalogComponentVersionObjectKey key = new CatalogComponentVersionObjectKey();
        key.setObjectId(component.getId());
        mappings.put(mappingKey(namespace, externalId, CodeCenterObjectType.CATALOG_COMPONENT_VERSION), key);
    }

    /**
     * Maps an external id of a namespace to a knowledge-base release (and its component).
     */
    public synchronized void mapExternalId(String namespace, String externalId, KbComponentRelease release) {
        KbComponentReleaseObjectKey releaseKey = new KbComponentReleaseObjectKey();
        releaseKey.setObjectId(release.getId());
        releaseKey.setComponentId(release.getComponentId());
        mappings.put(mappingKey(namespace, externalId, CodeCenterObjectType.KB_COMPONENT_RELEASE), releaseKey);
        KbComponentObjectKey componentKey = new KbComponentObjectKey();
        componentKey.setObjectId(release.getComponentId());
        mappings.put(mappingKey(namespace, externalId, CodeCenterObjectType.KB_COMPONENT), componentKey);
    }

    /**
     * A vulnerability of a catalog component, a knowledge-base component or a knowledge-base release (by its id).
     */
    public synchronized void addVulnerability(String id, String name, String severity, String description) {
        VulnerabilitySummary summary = new VulnerabilitySummary();
        summary.setName(name);
        summary.setSeverity(severity);
        summary.setDescription(description);
        try {
            // Every vulnerability gets the time of the addVulnerability call as its publish date,
            // because no date can be passed in. The real server reports each vulnerability's own
            // publish date.
            summary.setPublished(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        vulnerabilities.computeIfAbsent(id, key -> new ArrayList<>()).add(summary);
    }

    /**
     * An application (name and version) of an owner (a user the server knows).
     */
    public synchronized Application addApplication(String name, String version, String owner,
            ApprovalStatusEnum approvalStatus) {
        Application application = new Application();
        application.setId(token(new ApplicationIdToken(), "app-" + ids.incrementAndGet()));
        application.setName(name);
        application.setVersion(version);
        application.setDescription("Application " + name + " " + version);
        application.setApprovalStatus(approvalStatus);
        application.setOwnerId(users.values().stream().filter(u -> u.getName().getName().equals(owner))
                .findFirst().orElseGet(() -> addUser(owner)).getId());
        applications.put(name + ":" + version, application);
        return application;
    }

    /**
     * The requests of an application, as created over the API.
     */
    public List<RequestSummary> getRequests(String appName, String appVersion) {
        return requests.stream().filter(request -> sameApplication(request, appName, appVersion))
                .collect(Collectors.toList());
    }

    /**
     * Approves (or rejects...) the application's request for a catalog component.
     */
    public void setApprovalStatus(String appName, String appVersion, String componentId, ApprovalStatusEnum status) {
        getRequests(appName, appVersion).stream().filter(r -> r.getComponentId().getId().equals(componentId))
                .forEach(request -> request.setApprovalStatus(status));
    }

    // ---- the APIs

    private class Cola implements ColaApi {
        @Override
        public Component getCatalogComponent(ComponentNameVersionOrIdToken token) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                if (token instanceof ComponentIdToken) {
                    Component component = catalog.get(((ComponentIdToken) token).getId());
                    if (component == null) {
                        throw new SdkFault(ErrorCode.NO_COMPONENT_ID_FOUND,
                                "No Component was found with ID " + ((ComponentIdToken) token).getId());
                    }
                    return component;
                }
                ComponentNameVersionToken nameVersion = (ComponentNameVersionToken) token;
                return catalog.values().stream()
                        .filter(c -> c.getName().equals(nameVersion.getName()) &&
                                c.getVersion().equals(nameVersion.getVersion()))
                        .findFirst().orElseThrow(() -> new SdkFault(ErrorCode.NO_COMPONENT_NAMEVERSION_FOUND,
                                "No Component Found with name " + nameVersion.getName() + " and version " +
                                        nameVersion.getVersion()));
            }
        }

        @Override
        public KbComponent getKbComponent(KbComponentIdToken id) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                KbComponent component = kbComponents.get(id.getId());
                if (component == null) {
                    throw new SdkFault(ErrorCode.NO_KB_COMPONENT_FOUND, "No KnowledgeBase Component found with ID " +
                            id.getId());
                }
                return component;
            }
        }

        @Override
        public KbComponentRelease getKbComponentRelease(KbComponentReleaseNameVersionToken token) throws SdkFault {
            return release(token);
        }

        @Override
        public List<KbComponentRelease> getKbComponentReleases(KbComponentIdToken id) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                getKbComponent(id);
                return kbReleases.values().stream().filter(r -> r.getComponentId().getId().equals(id.getId()))
                        .collect(Collectors.toList());
            }
        }

        @Override
        public List<KbComponent> searchKbComponents(String searchText, boolean includeDeprecated,
                KbComponentPageFilter filter) {
            // includeDeprecated is ignored here, so every added component whose name overlaps the
            // search text can match. The real Code Center server applies that flag when it
            // searches the knowledge base.
            synchronized (CodeCenterServer.this) {
                return page(kbComponents.values().stream()
                        .filter(c -> searchText.toLowerCase().contains(c.getName().toLowerCase()) ||
                                c.getName().toLowerCase().contains(searchText.toLowerCase()))
                        .collect(Collectors.toList()), filter);
            }
        }
    }

    private class Vulnerabilities implements VulnerabilityApi {
        @Override
        public List<VulnerabilitySummary> searchDirectMatchedVulnerabilitiesByCatalogComponent(ComponentIdToken id,
                VulnerabilityPageFilter filter) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                new Cola().getCatalogComponent(id);
                return page(vulnerabilities.getOrDefault(id.getId(), new ArrayList<>()), filter);
            }
        }

        @Override
        public List<VulnerabilitySummary> searchDirectMatchedVulnerabilitiesByKBComponentId(KbComponentIdToken id,
                VulnerabilityPageFilter filter) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                new Cola().getKbComponent(id);
                return page(vulnerabilities.getOrDefault(id.getId(), new ArrayList<>()), filter);
            }
        }

        @Override
        public List<VulnerabilitySummary> searchDirectMatchedVulnerabilitiesByKBComponentReleaseId(
                KbComponentReleaseNameVersionToken token, VulnerabilityPageFilter filter) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                KbComponentRelease release = release(token);
                return page(vulnerabilities.getOrDefault(release.getId().getId(), new ArrayList<>()), filter);
            }
        }
    }

    private class ExternalIds implements ExternalIdApi {
        @Override
        public CodeCenterObjectKey getObjectIdByExternalId(String namespace, String externalId,
                CodeCenterObjectType type) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                CodeCenterObjectKey key = mappings.get(mappingKey(namespace, externalId, type));
                if (key == null) {
                    throw new SdkFault(ErrorCode.EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND,
                            "No external mappings found for external id '" + externalId + "' in namespace " +
                                    namespace + " of type " + type);
                }
                return key;
            }
        }
    }

    private class Applications implements ApplicationApi {
        @Override
        public Application getApplication(ApplicationNameVersionOrIdToken token) throws SdkFault {
            return application(token);
        }

        @Override
        public List<RequestSummary> getApplicationRequests(ApplicationNameVersionOrIdToken token) throws SdkFault {
            Application application = application(token);
            return getRequests(application.getName(), application.getVersion());
        }
    }

    private class Users implements UserApi {
        @Override
        public User getUser(UserIdToken id) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                User user = users.get(id.getId());
                if (user == null) {
                    throw new SdkFault(ErrorCode.NO_USER_ID_FOUND, "No User was found with ID " + id.getId());
                }
                return user;
            }
        }

        @Override
        public List<User> searchUsers(String searchText, UserPageFilter filter) {
            synchronized (CodeCenterServer.this) {
                return page(users.values().stream().filter(u -> u.getName().getName().contains(searchText))
                        .collect(Collectors.toList()), filter);
            }
        }
    }

    private class Requests implements RequestApi {
        @Override
        public RequestIdToken createRequest(RequestCreate create) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                RequestApplicationComponentToken token = create.getApplicationComponentToken();
                Application application = application(token.getApplicationId());
                Component component = new Cola().getCatalogComponent(token.getComponentId());
                if (getRequests(application.getName(), application.getVersion()).stream()
                        .anyMatch(r -> r.getComponentId().getId().equals(component.getId().getId()))) {
                    throw new SdkFault(ErrorCode.GENERIC_ERROR, "A request for component " + component.getName() +
                            " " + component.getVersion() + " already exists in application " + application.getName());
                }
                RequestSummary request = new RequestSummary();
                request.setId(token(new RequestIdToken(), "request-" + ids.incrementAndGet()));
                RequestApplicationComponentToken named = new RequestApplicationComponentToken();
                ApplicationNameVersionToken appToken = new ApplicationNameVersionToken();
                appToken.setName(application.getName());
                appToken.setVersion(application.getVersion());
                named.setApplicationId(appToken);
                ComponentNameVersionToken componentToken = new ComponentNameVersionToken();
                componentToken.setName(component.getName());
                componentToken.setVersion(component.getVersion());
                named.setComponentId(componentToken);
                request.setApplicationComponentToken(named);
                request.setComponentId(component.getId());
                request.setLicenseInfo(license(component, create.getLicenseId()));
                request.setUsage(create.getUsage());
                request.setInUse(true);
                request.setSubmitted(create.isSubmit());
                request.setApprovalStatus(create.isSubmit() ? ApprovalStatusEnum.PENDING
                        : ApprovalStatusEnum.NOT_SUBMITTED);
                requests.add(request);
                return request.getId();
            }
        }

        @Override
        public void submitRequests(List<RequestApplicationComponentOrIdToken> tokens) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                for (RequestApplicationComponentOrIdToken token : tokens) {
                    RequestSummary request = request(token);
                    request.setSubmitted(true);
                    if (request.getApprovalStatus() == ApprovalStatusEnum.NOT_SUBMITTED) {
                        request.setApprovalStatus(ApprovalStatusEnum.PENDING);
                    }
                }
            }
        }

        @Override
        public void updateRequest(RequestUpdate update) throws SdkFault {
            synchronized (CodeCenterServer.this) {
                request(update.getId()).setInUse(update.isInUse());
            }
        }
    }

    private class Integration implements IntegrationApi {
        /**
         * The catalog component mapped to the external id; else a knowledge-base release mapped to it is added to the
         * catalog (under the proposed name and version) and mapped.
         */
        @Override
        public Component resolveExternalIdToCatalogComponent(String namespace, ExternalIdResolutionRequest request)
                throws SdkFault {
            synchronized (CodeCenterServer.this) {
                CodeCenterObjectKey key = mappings.get(mappingKey(namespace, request.getExternalId(),
                        CodeCenterObjectType.CATALOG_COMPONENT_VERSION));
                if (key != null) {
                    return catalog.get(((CatalogComponentVersionObjectKey) key).getObjectId().getId());
                }
                KbComponentReleaseObjectKey releaseKey = (KbComponentReleaseObjectKey) new ExternalIds()
                        .getObjectIdByExternalId(namespace, request.getExternalId(),
                                CodeCenterObjectType.KB_COMPONENT_RELEASE);
                KbComponentRelease release = kbReleases.get(releaseKey.getObjectId().getId());
                Component component = addCatalogComponent(request.getProposedComponentName(),
                        request.getProposedVersionName(), release.getDeclaredLicenses().stream()
                                .map(l -> l.getNameToken().getName()).toArray(String[]::new));
                component.setKbComponentId(release.getComponentId());
                component.setKbReleaseId(release.getId());
                mapExternalId(namespace, request.getExternalId(), component);
                return component;
            }
        }
    }

    // ---- helpers

    private synchronized KbComponentRelease release(KbComponentReleaseNameVersionToken token) throws SdkFault {
        return kbReleases.values().stream()
                .filter(r -> r.getName().equals(token.getName()) && r.getVersion().equals(token.getVersion()))
                .findFirst().orElseThrow(() -> new SdkFault(ErrorCode.NO_KBCOMPONENTRELEASE_NAMEVERSION_FOUND,
                        "No KnowledgeBase Component Release found with name " + token.getName() + " and version " +
                                token.getVersion()));
    }

    private synchronized Application application(ApplicationNameVersionOrIdToken token) throws SdkFault {
        Application application;
        if (token instanceof ApplicationIdToken) {
            application = applications.values().stream()
                    .filter(a -> a.getId().getId().equals(((ApplicationIdToken) token).getId())).findFirst()
                    .orElse(null);
        } else {
            ApplicationNameVersionToken nameVersion = (ApplicationNameVersionToken) token;
            application = applications.get(nameVersion.getName() + ":" + nameVersion.getVersion());
        }
        if (application == null) {
            throw new SdkFault(ErrorCode.NO_APPLICATION_NAMEVERSION_FOUND, "No Application was found for " +
                    describe(token));
        }
        return application;
    }

    private synchronized RequestSummary request(RequestApplicationComponentOrIdToken token) throws SdkFault {
        for (RequestSummary request : requests) {
            if (token instanceof RequestIdToken) {
                if (request.getId().getId().equals(((RequestIdToken) token).getId())) {
                    return request;
                }
            } else {
                RequestApplicationComponentToken byApp = (RequestApplicationComponentToken) token;
                Application application = application(byApp.getApplicationId());
                Component component = new Cola().getCatalogComponent(byApp.getComponentId());
                if (sameApplication(request, application.getName(), application.getVersion()) &&
                        request.getComponentId().getId().equals(component.getId().getId())) {
                    return request;
                }
            }
        }
        throw new SdkFault(ErrorCode.NO_REQUEST_FOUND, "No Request was found for " + describe(token));
    }

    private static boolean sameApplication(RequestSummary request, String appName, String appVersion) {
        ApplicationNameVersionToken app = (ApplicationNameVersionToken) request.getApplicationComponentToken()
                .getApplicationId();
        return app.getName().equals(appName) && app.getVersion().equals(appVersion);
    }

    private static LicenseSummary license(Component component, LicenseIdToken licenseId) {
        return component.getDeclaredLicenses().stream()
                .filter(l -> licenseId == null || l.getId().getId().equals(licenseId.getId())).findFirst()
                .orElseGet(() -> {
                    LicenseSummary unknown = new LicenseSummary();
                    LicenseNameToken name = new LicenseNameToken();
                    name.setName("Unknown");
                    unknown.setNameToken(name);
                    return unknown;
                });
    }

    private static List<KbLicenseSummary> kbLicenses(String... licenses) {
        List<KbLicenseSummary> declared = new ArrayList<>();
        for (String license : licenses) {
            KbLicenseSummary summary = new KbLicenseSummary();
            KbLicenseNameToken nameToken = new KbLicenseNameToken();
            nameToken.setName(license);
            summary.setNameToken(nameToken);
            declared.add(summary);
        }
        return declared;
    }

    private static <T> List<T> page(List<T> all, PageFilter filter) {
        int first = Math.min(filter.getFirstRowIndex(), all.size());
        int last = Math.min(filter.getLastRowIndex() + 1, all.size());
        return new ArrayList<>(all.subList(first, Math.max(first, last)));
    }

    private static String mappingKey(String namespace, String externalId, CodeCenterObjectType type) {
        return namespace + "|" + externalId + "|" + type;
    }

    private static String describe(Object token) {
        StringBuilder text = new StringBuilder(token.getClass().getSimpleName());
        for (Method method : token.getClass().getMethods()) {
            if (method.getName().startsWith("get") && method.getParameterCount() == 0 &&
                    method.getDeclaringClass() != Object.class) {
                try {
                    text.append(' ').append(method.getName().substring(3)).append('=').append(method.invoke(token));
                } catch (ReflectiveOperationException e) {
                    // not shown
                }
            }
        }
        return text.toString();
    }

    private static <T> T token(T token, String id) {
        try {
            token.getClass().getMethod("setId", String.class).invoke(token, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            // Only the user and password given to the constructor are accepted. Users added later
            // through addUser or addApplication have no password and cannot log in here, whereas
            // the real Code Center server authenticates each of its users with their own
            // credentials.
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Object[] call;
            try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                call = (Object[]) in.readObject();
            }
            Object api = apis.get((String) call[0]);
            if (api == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String[] parameterTypeNames = (String[]) call[2];
            Class<?>[] parameterTypes = new Class<?>[parameterTypeNames.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                parameterTypes[i] = primitive(parameterTypeNames[i]);
            }
            Method method = Class.forName((String) call[0]).getMethod((String) call[1], parameterTypes);
            Object[] answer;
            try {
                answer = new Object[]{"result", method.invoke(api, (Object[]) call[3])};
            } catch (InvocationTargetException e) {
                answer = new Object[]{"fault", e.getCause()};
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(body)) {
                out.writeObject(answer);
            }
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            byte[] message = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, message.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(message);
            }
        } finally {
            exchange.close();
        }
    }

    private static Class<?> primitive(String name) throws ClassNotFoundException {
        switch (name) {
            case "boolean":
                return boolean.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            default:
                return Class.forName(name);
        }
    }
}
