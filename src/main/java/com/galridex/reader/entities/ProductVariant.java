/*
 * Serializable pricing plan. The list field is declared by its interface, so the list put in, and
 * each ValidityVariant in it, must itself be Serializable for the plan to serialize.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.List;

/**
 * One pricing plan of a product (for example a subscription type) with its validity options. The
 * selected flag marks the plan chosen on the detail screen.
 */
public class ProductVariant implements Serializable {

    private String id;
    private String productType;
    /**
     * Stored by reference and null until set.
     */
    private List<ValidityVariant> validityVariants;
    /**
     * Defaults to false. Selecting one plan doesn't clear the flag on the others; that is left to
     * whoever sets it.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public List<ValidityVariant> getValidityVariants() {
        return validityVariants;
    }

    public void setValidityVariants(List<ValidityVariant> validityVariants) {
        this.validityVariants = validityVariants;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
