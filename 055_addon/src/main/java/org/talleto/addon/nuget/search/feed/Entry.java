/*
 * Models the Atom "entry" element of a NuGet V2 OData feed, written and read by XStream through
 * EntryConverter. The same object also serves as the in-memory package entity and supplies
 * odata4j's Atom title, summary, author, update time and stream source. One constructor builds an
 * entry from a parsed Properties block. Another builds one from an odata4j entity while a response
 * feed is being assembled. A third builds a bare id/version entry. Most package getters read the
 * Properties object, so it must be set before they are called; the no-argument constructor leaves
 * it null. Equality and hashing depend only on id and version.
 */
package org.talleto.addon.nuget.search.feed;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.search.feed.converter.EntryConverter;
import org.talleto.addon.nuget.search.feed.converter.PropertiesConverter;
import org.talleto.addon.nuget.search.feed.converter.TypeAttributeConverter;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.odata4j.core.OAtomEntity;
import org.odata4j.core.OAtomStreamEntity;
import org.odata4j.core.OEntity;
import org.odata4j.edm.EdmType;
import org.odata4j.internal.InternalUtil;

/**
 * This class represents the XML entry section.
 *
 */
@XStreamAlias("entry")
@XStreamConverter(EntryConverter.class)
public class Entry implements PackageEntityV2, OAtomEntity, OAtomStreamEntity {

    private String id;
    /**
     * Kept equal to id.toLowerCase() by setId and by the Properties and id/version constructors.
     */
    private String lowerCaseId;
    @XStreamConverter(TypeAttributeConverter.Text.class)
    private String title;
    @XStreamConverter(TypeAttributeConverter.Text.class)
    private String summary;
    private String updated;
    private Author author;
    @XStreamImplicit(itemFieldName = "link")
    private List<Link> links;
    private Category category;
    private Content content;


    @XStreamAlias("m:properties")
    @XStreamConverter(PropertiesConverter.class)
    private Properties properties;

    /**
     * Marked to be left out of XStream output; it is false unless the entity constructor or the
     * setter changes it.
     */
    @XStreamOmitField
    private boolean addXmlAttributes = false;

    public Entry() {
    }

    /**
     * The id must be non-null because it is lower-cased. The content source is a relative download
     * path; for example, id "Foo" at version "1.0" gives "Download/Foo/1.0".
     */
    public Entry(Properties resultEntryProperties) {
        this.id = resultEntryProperties.getId();
        this.lowerCaseId = id.toLowerCase();
        this.title = resultEntryProperties.getTitle();
        this.summary = resultEntryProperties.getSummary();
        this.updated = resultEntryProperties.getLastUpdated();
        this.author = new Author(resultEntryProperties.getAuthors());
        this.category = new Category();
        this.content = new Content(
                new StringBuilder("Download/").append(id).append("/").append(resultEntryProperties.getVersion())
                        .toString());
        this.properties = resultEntryProperties;
    }

    /**
     * Builds the entry for an outgoing feed, so the id becomes baseUri plus the entity's relative
     * id. It reads the entity's OAtomEntity, Entry and OAtomStreamEntity extensions.
     */
    public Entry(OEntity entity, String baseUri, boolean xmlAttributes) {
        String relId = InternalUtil.getEntityRelId(entity);
        this.id = baseUri + relId;
        OAtomEntity oae = entity.findExtension(OAtomEntity.class);
        Entry entry = entity.findExtension(Entry.class);
        this.title = oae.getAtomEntityTitle();
        String entitySummary = oae.getAtomEntitySummary();
        // Without a summary from the entity, the summary field stays null.
        if (entitySummary != null) {
            this.summary = entitySummary;
        }
        // The update time defaults to the current UTC time and is replaced by the entity's own
        // update time, read as UTC, when the entity has one.
        DateTime utc = new DateTime().withZone(DateTimeZone.UTC);
        String updated = InternalUtil.toString(utc);
        LocalDateTime entityUpdated = oae.getAtomEntityUpdated();
        if (entityUpdated != null) {
            updated = InternalUtil.toString(entityUpdated.toDateTime(DateTimeZone.UTC));
        }
        this.updated = updated;
        this.author = new Author(oae.getAtomEntityAuthor());
        // A single link with rel "edit", built from the entity set's type name and the relative
        // id.
        this.links =
                Lists.newArrayList(new Link("edit", entity.getEntitySet().getType().getName(), relId));
        this.category = new Category();
        this.content = new Content(baseUri + entity.findExtension(
                OAtomStreamEntity.class).getAtomEntitySource());
        // Takes the same Properties object held by the entity's Entry extension, so every package
        // getter reflects that entry.
        this.properties = entry.getProperties();
        setAddXmlAttributes(xmlAttributes);
    }

    /**
     * Sets only the id and version, in both the entry and its properties; title, author, links,
     * category and content stay null.
     */
    public Entry(String id, String version) {
        this.id = id;
        this.lowerCaseId = id.toLowerCase();

        this.properties = new Properties();
        this.properties.setVersion(version);
        this.properties.setId(id);
    }

    public boolean isAddXmlAttributes() {
        return addXmlAttributes;
    }

    public void setAddXmlAttributes(boolean addXmlAttributes) {
        this.addXmlAttributes = addXmlAttributes;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLowerCaseId() {
        return lowerCaseId;
    }

    //Assuming id and lowercase id should always be synced
    public void setId(String id) {
        this.id = id;
        this.lowerCaseId = id.toLowerCase();
    }

    /**
     * Version lives only in properties, so properties must be non-null here and in every getter
     * that delegates to it.
     */
    @Override
    public String getVersion() {
        return properties.getVersion();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getVersionDownloadCount() {
        return this.getProperties().getVersionDownloadCount();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    @Override
    public String getCopyright() {
        return properties.getCopyright();
    }

    @Override
    public String getCreated() {
        return properties.getCreated();
    }

    @Override
    public String getDependencies() {
        return properties.getDependencies();
    }

    @Override
    public String getDescription() {
        return properties.getDescription();
    }

    @Override
    public String getIconUrl() {
        return properties.getIconUrl();
    }

    @Override
    public boolean getIsLatestVersion() {
        return properties.isLatestVersion();
    }

    @Override
    public void setLatestVersion(boolean latestVersion) {
        properties.setLatestVersion(latestVersion);
    }

    @Override
    public boolean getIsAbsoluteLatestVersion() {
        return properties.isAbsoluteLatestVersion();
    }

    @Override
    public void setAbsoluteLatestVersion(boolean absoluteLatestVersion) {
        properties.setAbsoluteLatestVersion(absoluteLatestVersion);
    }

    /**
     * A version counts as prerelease when it contains '-' before any build metadata. For example,
     * "1.0.0-beta" is prerelease and "1.0.0" or "1.0.0+build-5" is not.
     */
    @Override
    public boolean getIsPreRelease() {
        return StringUtils.contains(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(getVersion()), "-");
    }

    /**
     * Gives the same result as getIsPreRelease; the interface declares both spellings.
     */
    @Override
    public boolean getIsPrerelease() {
        return StringUtils.contains(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(getVersion()), "-");
    }

    @Override
    public String getPublished() {
        return properties.getPublished();
    }

    @Override
    public String getLanguage() {
        return properties.getLanguage();
    }

    @Override
    public String getLicenseUrl() {
        return properties.getLicenseUrl();
    }

    @Override
    public String getPackageHash() {
        return properties.getPackageHash();
    }

    @Override
    public String getPackageHashAlgorithm() {
        return properties.getPackageHashAlgorithm();
    }

    @Override
    public long getPackageSize() {
        return properties.getPackageSize();
    }

    @Override
    public String getProjectUrl() {
        return properties.getProjectUrl();
    }

    @Override
    public String getReportAbuseUrl() {
        return properties.getReportAbuseUrl();
    }

    @Override
    public String getReleaseNotes() {
        return properties.getReleaseNotes();
    }

    @Override
    public boolean getRequireLicenseAcceptance() {
        return properties.isRequireLicenseAcceptance();
    }

    @Override
    public String getTags() {
        return properties.getTags();
    }

    @Override
    public long getDownloadCount() {
        return properties.getDownloadCount();
    }

    @Override
    public String getGalleryDetailsUrl() {
        return properties.getGalleryDetailsUrl();
    }

    @Override
    public String getMinClientVersion() {
        return properties.getMinClientVersion();
    }

    /**
     * The Atom title is the package id, not the title field.
     */
    @Override
    public String getAtomEntityTitle() {
        return getId();
    }

    @Override
    public String getAtomEntitySummary() {
        return properties.getDescription();
    }

    @Override
    public String getAtomEntityAuthor() {
        if (author != null) {
            // Turns the bracketed list text into a comma-joined string; for example, "[x, y]"
            // becomes "x,y".
            return getAuthor().getNames().toString().replace("[", "").replace("]", "").replace(", ", ",");
        }
        return "";
    }

    @Override
    public LocalDateTime getAtomEntityUpdated() {
        String lastUpdated = properties.getLastUpdated();
        // A blank last-updated value falls back to the current local time; otherwise the string is
        // parsed into a LocalDateTime.
        if (StringUtils.isBlank(lastUpdated)) {
            return new LocalDateTime();
        }
        return new LocalDateTime(lastUpdated);
    }

    public String getAtomEntityType() {
        return this.getContent().getType();
    }

    @Override
    public String getAtomEntitySource() {
        return this.getContent().getSrc();
    }

    public EdmType getType() {
        return EdmType.getSimple("NuGetGallery.V2FeedPackage");
    }

    /**
     * Term and scheme are fixed values, so every entry carries the same category.
     */
    @XStreamAlias("category")
    public static class Category implements Serializable {
        @XStreamAsAttribute
        private final String term = "NuGetGallery.V2FeedPackage";
        @XStreamAsAttribute
        private final String scheme = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";

        public Category() {
        }

        public String getTerm() {
            return this.term;
        }

        public String getScheme() {
            return this.scheme;
        }
    }


    @XStreamAlias("content")
    public static class Content implements Serializable {
        @XStreamAsAttribute
        private final String type = "application/zip";
        @XStreamAsAttribute
        private String src;

        public Content() {
        }

        public Content(String src) {
            this.src = src;
        }

        /**
         * Returns the same fixed value as the type field.
         */
        public String getType() {
            return "application/zip";
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }

    /**
     * Two entries are equal when they are the same class and their ids and versions match, with
     * null equal only to null. The id comparison is case-sensitive, so "Foo" and "foo" differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Entry entry = (Entry) o;

        String id = getId();
        if (id != null ? !id.equals(entry.getId()) : entry.getId() != null) {
            return false;
        }
        String version = getVersion();
        return !(version != null ? !version.equals(entry.getVersion()) : entry.getVersion() != null);

    }

    /**
     * Combines the same two values as equals, as 31 * hash(id) + hash(version), with null counting
     * as 0.
     */
    @Override
    public int hashCode() {
        int result = (getId() != null ? getId().hashCode() : 0);
        result = 31 * result + (getVersion() != null ? getVersion().hashCode() : 0);
        return result;
    }

    /**
     * Return the id property of the current Properties
     *
     * @return the id property from the Properties
     */
    public String getActualId() {
        // This can differ from getId: the entity constructor sets id to baseUri plus the relative
        // id, while properties keep the package's own id.
        return properties.getId();
    }

    public Properties getProperties() {
        return properties;
    }
}
