/*
 * Holds type-name strings as public constants. Most are "SP."-prefixed names of fields, field
 * values, files, folders and users, with "SP.Taxonomy." names for taxonomy. There is also one
 * "Edm.Int32" name and one format pattern rather than a name. All are compile-time strings, so a
 * comparison against them with equals is exact and case sensitive.
 */
package com.company.office365.sharepoint.type;

public class SP
{
    public static final String Field           = "SP.Field";
    public static final String FieldCalculated   = "SP.FieldCalculated";
    public static final String FieldChoice     = "SP.FieldChoice";
    public static final String FieldComputed     = "SP.FieldComputed";
    public static final String FieldDateTime   = "SP.FieldDateTime";
    public static final String FieldGuid      = "SP.FieldGuid";
    public static final String FieldLookup     = "SP.FieldLookup";
    /**
     * The value spells "MultiLine" with a capital L, while the constant name writes "Multiline";
     * only the value takes part in comparisons.
     */
    public static final String FieldMultilineText = "SP.FieldMultiLineText";
    public static final String FieldNumber     = "SP.FieldNumber";
    public static final String FieldText      = "SP.FieldText";
    public static final String FieldUrl       = "SP.FieldUrl";
    public static final String FieldUrlValue   = "SP.FieldUrlValue";
    public static final String FieldUser      = "SP.FieldUser";

    public static final String EdmInt32 = "Edm.Int32";

    public static final String FieldGeolocation = "SP.FieldGeolocation";
    public static final String FieldLocation = "SP.FieldLocation";
    public static final String FieldGeolocationValue = "SP.FieldGeolocationValue";

    public static final String SPImageItem = "SP.SPImageItem";

    public static final String File = "SP.File";
    public static final String Folder = "SP.Folder";

    public static final String Taxonomy_TaxonomyField = "SP.Taxonomy.TaxonomyField";
    public static final String Taxonomy_TaxonomyFieldValue = "SP.Taxonomy.TaxonomyFieldValue";

    /**
     * A format pattern, not a type name: String.format(Collection, User) yields
     * "Collection(SP.User)".
     */
    public static final String Collection = "Collection(%s)";

    public static final String FieldCurrency = "SP.FieldCurrency";

    public static final String FieldMultiChoice = "SP.FieldMultiChoice";

    public static final String FieldRatingScale = "SP.FieldRatingScale";

    public static final String User = "SP.User";
    public static final String UserId = "SP.UserId";
    public static final String WebInfoCreationInformation = "SP.WebInfoCreationInformation";
}
