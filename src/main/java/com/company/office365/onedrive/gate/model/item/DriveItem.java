package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A Microsoft Graph drive item: a folder (it has the folder facet) or a file (the file facet). The
 * root folder of a drive has the root facet; an item that Graph's delta reports as gone has the
 * deleted facet. As the body of a new folder it is written without its unset properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DriveItem {

    private String id;
    private String name;
    private Long size;
    private String webUrl;
    private String eTag;
    private String cTag;
    private Date createdDateTime;
    private Date lastModifiedDateTime;
    private ItemReference parentReference;
    private Folder folder;
    private File file;
    private Object root;
    private Object deleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @JsonProperty("eTag")
    public String getETag() {
        return eTag;
    }

    @JsonProperty("eTag")
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    @JsonProperty("cTag")
    public String getCTag() {
        return cTag;
    }

    @JsonProperty("cTag")
    public void setCTag(String cTag) {
        this.cTag = cTag;
    }

    public Date getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Date createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public Date getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Date lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public ItemReference getParentReference() {
        return parentReference;
    }

    public void setParentReference(ItemReference parentReference) {
        this.parentReference = parentReference;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Object getRoot() {
        return root;
    }

    public void setRoot(Object root) {
        this.root = root;
    }

    public Object getDeleted() {
        return deleted;
    }

    public void setDeleted(Object deleted) {
        this.deleted = deleted;
    }

    /**
     * The folder facet: how many children the folder has.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Folder {

        private Integer childCount;

        public Integer getChildCount() {
            return childCount;
        }

        public void setChildCount(Integer childCount) {
            this.childCount = childCount;
        }
    }

    /**
     * The file facet: the type of the content.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class File {

        private String mimeType;

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }
}
