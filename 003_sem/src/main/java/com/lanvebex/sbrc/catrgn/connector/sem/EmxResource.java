/*
 * Provides one named string resource and builds localizable strings tied to that name.
 */
package com.lanvebex.sbrc.catrgn.connector.sem;

import com.lanvebex.catrgn.i18n.I18nString;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.i18n.spi.I18nResource;

/**
 * Very basic String resources provider for this connector.
 *
 */
public class EmxResource implements I18nResource {

	private static final long serialVersionUID = 5037297423995888829L;
	
	protected static final String EMX_STRING_RESOURCE = "emxSEMConnectorStringResource";
	
	/** {@inheritDoc} */
	@Override
	public String getName() {
		return EMX_STRING_RESOURCE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(String name) {
		// Accepts every name passed in, whatever its value.
		return true;
	}
	
	public static NlsString getNls(String msg) {
		// Pairs the message with the same fixed name that getName returns, so every string built
		// here refers to this resource.
		return new I18nString(msg, EMX_STRING_RESOURCE);
	}
}
