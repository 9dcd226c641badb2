/*
 * Follows the same pattern for the general connector string resource: getNls binds each key to the
 * resource name that getName reports.
 */
package com.lanvebex.sbrc.catrgn.connector.analysis;

import com.lanvebex.catrgn.i18n.I18nString;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.i18n.spi.I18nResource;

public class EmxResource  implements I18nResource {

  private static final long serialVersionUID = 5037297423995888824L;
  protected static final String EMX_STRING_RESOURCE = "emxAnalysisConnectorStringResource";

  public static NlsString getNls(String key) {
    return new I18nString(key, EMX_STRING_RESOURCE);
  }

  public String getName() {
    return EMX_STRING_RESOURCE;
  }

  public boolean accept(String key) {
    // No key is filtered out; null also yields true.
    return true;
  }

}
