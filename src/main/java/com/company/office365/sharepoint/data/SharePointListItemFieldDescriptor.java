package com.company.office365.sharepoint.data;

/**
 * One field value of a list item: the field's name, the class name of its JSON value (a Gson
 * JsonElement class) and the value's text.
 */
public class SharePointListItemFieldDescriptor {

    private String name;
    private final String className;
    private String value;

    public SharePointListItemFieldDescriptor(String name, String className, String value) {
        this.name = name;
        this.className = className;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
