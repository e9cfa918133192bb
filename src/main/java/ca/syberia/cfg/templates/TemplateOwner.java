/*
 * A resource owner that also exposes the Template holding its entries.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.generate.java.ResourceOwner;

public interface TemplateOwner extends ResourceOwner
{
    Template getTemplate();
}
