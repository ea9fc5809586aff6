/*
 * Holds path segments for list item fields on an Office365Gate over Graph FieldValueSet, in
 * lower-case and capitalised forms.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.FieldValueSet;

public interface SharePointListFieldGate2 extends Office365Gate<FieldValueSet> {

    /**
     * Interface fields are implicitly public static final, so the explicit modifiers change
     * nothing.
     */
    public static final String FIELD_PATH = "fields";
    public static final String SP_FIELD_PATH = "Fields";
}
