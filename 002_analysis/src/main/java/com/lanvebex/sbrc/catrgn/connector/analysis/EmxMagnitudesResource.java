/*
 * Names the magnitudes string resource and builds NlsString values bound to it; getNls and getName
 * read the same constant, so they always agree.
 */
package com.lanvebex.sbrc.catrgn.connector.analysis;

import com.lanvebex.catrgn.i18n.I18nString;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.i18n.spi.I18nResource;

public class EmxMagnitudesResource  implements I18nResource {

  private static final long serialVersionUID = 8834279828862950266L;
  protected static final String EMX_STRING_RESOURCE = "emxAnalysisConnectorMagnitudesStringResource";

  public static NlsString getNls(String key) {
    return new I18nString(key, EMX_STRING_RESOURCE);
  }

  public String getName() {
    return EMX_STRING_RESOURCE;
  }

  public boolean accept(String key) {
    // Accepts every key, null included, since the key is never read.
    return true;
  }

}
