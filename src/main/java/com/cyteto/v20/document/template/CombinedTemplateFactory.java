package com.cyteto.v20.document.template;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides the templates of two factories of one datastore; those of the second are created last,
 * so they replace templates of the same type from the first.
 */
public class CombinedTemplateFactory extends TemplateFactory {

    private TemplateFactory first;
    private TemplateFactory second;


    public CombinedTemplateFactory (String datastoreName, TemplateFactory first, TemplateFactory second) {
        super (datastoreName);
        this.first = first;
        this.second = second;
    }


    @Override
    public Collection<DocumentTemplate> create() {
        Collection<DocumentTemplate> templates = new ArrayList<> (first.create());
        templates.addAll (second.create());
        return templates;
    }
}
