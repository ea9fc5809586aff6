/*
 * Currency field copier. newEntity reuses the number-field copy from SPListFieldNumber.newEntity
 * and adds CurrencyLocaleId when the source has it.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListFieldCurrency extends SPListFieldNumber {

	@JsonIgnore
	public final static String KEY_CURRENCY_LOCALE_ID = "CurrencyLocaleId";

	@JsonIgnore
	public static SPListField newEntity(SPListField copyFrom) {
		SPListField newField = SPListFieldNumber.newEntity(copyFrom);
		newField.copyAttribute(KEY_CURRENCY_LOCALE_ID, copyFrom);
		return newField;
	}

}
