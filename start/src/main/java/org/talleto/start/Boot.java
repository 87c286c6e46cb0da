/*
 * Builds the program's runtime in the constructor, in a fixed order. It resolves the home folder
 * and logs the parts found on the class path. It then creates each converter blocker and logs its
 * verdict before building the application context. After logging the add-ons, it registers the
 * shutdown hook, schedules the licence check and creates the cluster services. The settings are
 * kept for later lookups by setting() and the scheduler, and getContext() gives callers the built
 * context.
 */
package org.talleto.start;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.talleto.addon.Addon;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.OnlineLicenseValidationService;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.common.ArtifactoryHome;
import org.talleto.converter.ConverterBlocker;
import org.talleto.schedule.TaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does what the server core does at boot: reads the settings, asks the converter blockers, builds the application
 * context with the parts' beans and schedules the periodic licence check.
 */
public class Boot {

    private static final Logger log = LoggerFactory.getLogger(Boot.class);
    /**
     * Matches three digits, an underscore and lowercase letters between word breaks, such as
     * "070_xray" in a path like file:/x/070_xray/classes/org. Only the first match in each URL is
     * used.
     */
    private static final Pattern PART = Pattern.compile("\\b(\\d{3}_[a-z]+)\\b");

    private final Properties settings;
    private final ArtifactoryApplicationContext context;

    public Boot(Properties settings) {
        this.settings = settings;
        // The home comes from -Dtalleto.home, then TALLETO_HOME, then the "home" setting. If all
        // three are absent, new File(null) throws NullPointerException.
        ArtifactoryHome home = new ArtifactoryHome(new File(setting("home", "TALLETO_HOME")), settings);
        log.info("Home folder: {}", home.getHomeDir());
        logParts();
        // Blockers are checked before the context exists, so they are created by reflection rather
        // than obtained as beans.
        checkConversion(home);
        context = new ArtifactoryApplicationContext(home, ArtifactoryApplicationContext.SCANNED_PACKAGES);
        // getUserClass removes a CGLIB proxy subclass, so the logged name is the add-on's declared
        // class.
        context.getBeansOfType(Addon.class).forEach((name, addon) -> log.info("Add-on loaded: {} ({})",
                org.springframework.util.ClassUtils.getUserClass(addon).getName(),
                addon.isDefault() ? "default" : "needs a licence"));
        context.registerShutdownHook();
        scheduleLicenseCheck();
        startCluster(home);
    }

    /**
     * The HA add-on's cluster services, which the core creates (they carry no bean annotation), and, on a node that
     * the settings set up for a cluster (ha.configured), starts: the Hazelcast member joins the other nodes, the node
     * takes its role, the propagation service makes its node token and HTTP client. They stop with the context.
     */
    private void startCluster(ArtifactoryHome home) {
        // createBean autowires and initialises classes that scanning does not pick up.
        // registerSingleton then lets later lookups find them under these names.
        org.springframework.beans.factory.config.AutowireCapableBeanFactory factory =
                context.getAutowireCapableBeanFactory();
        org.talleto.addon.ha.cluster.HazelcastService hazelcast =
                factory.createBean(org.talleto.addon.ha.cluster.HazelcastServiceImpl.class);
        context.getBeanFactory().registerSingleton("hazelcastService", hazelcast);
        org.talleto.addon.ha.manager.HaRoleManagerService roleManager =
                factory.createBean(org.talleto.addon.ha.manager.HaRoleManagerServiceImpl.class);
        context.getBeanFactory().registerSingleton("haRoleManagerService", roleManager);
        if (home.isHaConfigured()) {
            org.talleto.addon.ha.propagate.HaPropagationService propagation =
                    context.getBean(org.talleto.addon.ha.propagate.HaPropagationService.class);
            // The member joins first, then the role is computed, and propagation starts last. On
            // close, the listener stops propagation before shutting Hazelcast down.
            hazelcast.init();
            roleManager.updateArtifactoryServerRole();
            propagation.init();
            context.addApplicationListener(
                    (org.springframework.context.ApplicationListener<org.springframework.context.event.ContextClosedEvent>)
                            event -> {
                                propagation.destroy();
                                hazelcast.shutdown();
                            });
            log.info("Cluster node {} started", context.getServerId());
        }
    }

    /**
     * The settings shipped in start/, or the file the system property talleto.settings names.
     */
    public static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        // A file named by the system property takes precedence over the bundled resource. If the
        // resource is missing, the stream is null and Properties.load throws NullPointerException.
        String file = System.getProperty("talleto.settings");
        try (InputStream in = file != null ? new java.io.FileInputStream(file)
                : Boot.class.getResourceAsStream("/talleto.properties")) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * A system property, else an environment variable, else the settings file.
     */
    String setting(String name, String environmentVariable) {
        // The environment variable is only the default for the system property. So
        // -Dtalleto.port=8081 beats TALLETO_PORT=8082. The bare key in the settings file is used
        // only when both are absent.
        String value = System.getProperty("talleto." + name, System.getenv(environmentVariable));
        return value != null ? value : settings.getProperty(name);
    }

    public ArtifactoryApplicationContext getContext() {
        return context;
    }

    /**
     * The periodic online licence check: the installed keys are verified again and the periodic report is made.
     */
    public boolean licenseCheck() {
        // Only this result is returned. The periodic report runs whether or not the keys are
        // valid.
        boolean valid = context.getBean(AddonsManager.class).verifyExistingLicensesOnline(true);
        context.getBean(OnlineLicenseValidationService.class).executePeriodicReport();
        log.info("Periodic licence check done; installed keys valid: {}, licence installed: {}", valid,
                context.getBean(AddonsManager.class).isLicenseInstalled());
        return valid;
    }

    private void scheduleLicenseCheck() {
        // With the defaults, 30 s becomes 30,000 ms and 1440 minutes becomes 86,400,000 ms, which
        // is one day. A non-numeric value throws NumberFormatException during construction.
        long delay = Long.parseLong(settings.getProperty("licenseCheck.delaySeconds", "30")) * 1000;
        long interval = Long.parseLong(settings.getProperty("licenseCheck.intervalMinutes", "1440")) * 60_000;
        context.getBean(TaskService.class).schedule("licenseCheck", this::licenseCheck, delay, interval);
    }

    private void checkConversion(ArtifactoryHome home) {
        // false turns off the default stereotype filters, so only the type filter selects classes.
        // The provider still keeps only concrete, independent classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(ConverterBlocker.class));
        for (String pkg : ArtifactoryApplicationContext.SCANNED_PACKAGES) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                try {
                    // Each blocker needs an accessible no-argument constructor. Any reflective
                    // failure aborts the boot with IllegalStateException.
                    ConverterBlocker blocker = (ConverterBlocker) Class.forName(candidate.getBeanClassName())
                            .getDeclaredConstructor().newInstance();
                    // The verdict is logged and the boot continues whatever it says.
                    log.info("Configuration conversion blocked by {}: {}", candidate.getBeanClassName(),
                            blocker.shouldBlockConvert(home));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + candidate.getBeanClassName(), e);
                }
            }
        }
    }

    private void logParts() {
        // A TreeSet removes duplicates across both roots and all class-path entries, and logs the
        // parts in sorted order.
        TreeSet<String> parts = new TreeSet<>();
        try {
            for (String root : new String[]{"org", "com"}) {
                // getResources returns every class-path entry that holds an org or com directory.
                // A module can therefore appear once for each root it contains.
                Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(root);
                while (urls.hasMoreElements()) {
                    Matcher matcher = PART.matcher(urls.nextElement().toString());
                    if (matcher.find()) {
                        parts.add(matcher.group(1));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the parts", e);
        }
        parts.forEach(part -> log.info("Part loaded: {}", part));
    }
}
